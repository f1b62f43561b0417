/*
 * Requests a reboot of the current tracker on the caller's dispatcher.
 */
package ru.obbevan.geoplaner.fragment

internal suspend fun TrackerSettingsFragment.sendRebootTracker() {
    apiClient.rebootTracker(userContext.sessionId, tracker.trackerId)
}
