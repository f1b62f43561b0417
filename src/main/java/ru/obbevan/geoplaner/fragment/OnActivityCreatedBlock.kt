package ru.obbevan.geoplaner.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnActivityCreatedBlock(private val fragment: PaymentFragment) {

    suspend fun execute() {
        // A null trackers list means the profile has not been fully loaded yet, so it is fetched
        // once before the view is refreshed.
        if (fragment.userContext.userProfile.trackers == null) {
            fragment.userContext.userProfile = withContext(Dispatchers.IO) {
                fragment.apiClient.getProfile(fragment.userContext.sessionId)
            }
        }

        fragment.updateData()
    }
}
