package ru.obbevan.geoplaner.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the profile off the main thread before drawing, because the icon and markers depend on the
 * new profile.
 */
internal suspend fun MapNowFragment.initMapProfile() {
    userContext.userProfile = withContext(Dispatchers.IO) { apiClient.getProfile(userContext.sessionId) }
    // The screen may have been left while the profile loaded: no view to draw on, no polling to start.
    if (view == null) return
    drawTrackerIcon()
    initMarkers()
}
