package ru.obbevan.geoplaner.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the profile only when its trackers aren't loaded yet
suspend fun ChatFragment.loadUserProfile() {
    // Cached files and messages below load on every call, whether or not the profile was fetched.
    if (userContext.userProfile.trackers == null) {
        userContext.userProfile = withContext(Dispatchers.IO) {
            apiClient.getProfile(userContext.sessionId)
        }
    }
    readCachedFiles()
    getMessages()
}
