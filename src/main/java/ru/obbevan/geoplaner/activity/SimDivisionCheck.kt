package ru.obbevan.geoplaner.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks for the passport division code when the server has none for this user.
internal suspend fun MapActivity.checkSimDivisionCode() {
    val userContext = this.userContext
    // Fetched on the IO dispatcher; the result is then read on the caller's context.
    val simUserDataResponse = withContext(Dispatchers.IO) {
        apiClient.getSimUserData(
            sessionKey = userContext.sessionId,
            userId = userContext.userProfile.userId
        )
    }
    // A null division code is the only trigger for asking the user.
    if (simUserDataResponse.divisionCode == null) {
        requestPassportDivisionCode()
    }
}
