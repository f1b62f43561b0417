/*
 * Sets a tracker's sound profile, then reloads the user profile. Not suspend and catches nothing,
 * so callers handle threading and errors.
 */
package ru.obbevan.geoplaner.fragment

internal fun TrackerSettingsFragment.saveSoundProfile(profile: Int) {
    apiClient.setTrackerSoundProfile(userContext.sessionId, tracker.trackerId, profile)
    userContext.userProfile = apiClient.getProfile(userContext.sessionId)
}
