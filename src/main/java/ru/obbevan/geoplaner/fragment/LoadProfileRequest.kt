/*
 * Calls the fragment's API client for the user's profile, passing its current session id, as a
 * suspend function.
 */
package ru.obbevan.geoplaner.fragment

internal class LoadProfileRequest(private val fragment: ProfileSettingsFragment) {
    suspend operator fun invoke() = fragment.apiClient.getProfile(fragment.userContext.sessionId)
}
