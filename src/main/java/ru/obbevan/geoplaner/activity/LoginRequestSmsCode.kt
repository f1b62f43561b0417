/*
 * Asks the API client, on the IO dispatcher and behind a loading dialog, to generate a password
 * and send it for the given email and phone number. Any exception is logged to Crashlytics and the
 * user sees a generic retry toast.
 */
package ru.obbevan.geoplaner.activity

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import splitties.toast.toast

internal suspend fun LoginActivity.requestSmsCodeInBackground(email: String, phoneNumber: String) {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            apiClient.generateAndSendPasswordTo(email, phoneNumber)
        }
        loadingDialog.dismiss()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        loadingDialog.dismiss()
        toast(
            "Произошла ошибка. Пожалуйста, попробуйте ещё раз через несколько минут либо обратитесь в техническую поддержку."
        )
    }
}
