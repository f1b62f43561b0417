/*
 * Sends the selected tracker id to the server under the current session.
 */
package ru.obbevan.geoplaner.activity

fun setSelectedTrackerOnServer(activity: MapActivity, id: Long) {
    activity.apiClient.setSelectedTracker(activity.userContext.sessionId, id)
}
