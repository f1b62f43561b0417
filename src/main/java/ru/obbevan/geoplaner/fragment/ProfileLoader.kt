/*
 * Fetches the user profile from the fragment's API client by session id.
 */
package ru.obbevan.geoplaner.fragment

class ProfileLoader(@JvmField val loader: ChatDataLoader) {
    suspend fun load() = loader.fragment
        .apiClient
        .getProfile(loader.fragment.userContext.sessionId)
}
