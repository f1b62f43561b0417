package ru.obbevan.geoplaner.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks for passport data when the user's trackers use a corporate SIM.
internal suspend fun MapActivity.checkCorporateSim() {
    val userContext = this.userContext
    // The network call runs on the IO dispatcher, so the caller's thread is never blocked.
    val isCorporateSim = withContext(Dispatchers.IO) {
        apiClient.isCorporateSim(
            sessionKey = userContext.sessionId,
            phoneNumbers = userContext.userProfile.trackers.map {
                // Tracker device IDs are sent as the phone numbers to check.
                it.deviceId
            }.toList()
        )
    }
    if (isCorporateSim) {
        requestPassport()
    }
}
