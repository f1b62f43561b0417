package ru.obbevan.geoplaner.activity

/**
 * A blocking network call; call it off the main thread.
 */
fun setSelectedTrackerOnServer(activActivity: MapActivity, id: Long) {
    activActivity.apiClient.setSelectedTracker(activActivity.userContext.sessionId, id)
}
