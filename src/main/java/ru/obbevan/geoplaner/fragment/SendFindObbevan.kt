/*
 * Calls findObbevan for the current session and tracker on the calling thread.
 */
package ru.obbevan.geoplaner.fragment

internal fun TrackerSettingsFragment.sendFindObbevan() {
    apiClient.findObbevan(userContext.sessionId, tracker.trackerId)
}
