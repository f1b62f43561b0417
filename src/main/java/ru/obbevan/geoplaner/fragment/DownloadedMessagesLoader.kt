/*
 * Fetches the selected tracker's messages through the fragment's API client, using the session id
 * and device id.
 */
package ru.obbevan.geoplaner.fragment

class DownloadedMessagesLoader(private val loader: MessagesLoader) {
    suspend fun load() = loader
        .fragment
        .apiClient
        .getTrackerMessages(
            loader.fragment.userContext.sessionId,
            loader.fragment.userContext.userProfile.selectedTracker.deviceId
        )
}
