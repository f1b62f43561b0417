/*
 * Requests a password reset for the activity's stored phonenumber on the IO dispatcher behind a
 * loading dialog. On success it sets the stage to PASSWORD_RESET before showing that screen.
 */
package ru.obbevan.geoplaner.activity

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import splitties.toast.toast

internal suspend fun LoginActivity.resetPasswordInBackground() {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            // A null phonenumber throws inside the try, so it ends in the generic error toast.
            apiClient.resetPassword(phonenumber!!)
        }
        loadingDialog.dismiss()
        currentStage = LoginActivity.LoginStage.PASSWORD_RESET
        toPasswordReset()
    } catch (e: Exception) {
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        toast(
            "Произошла ошибка. Пожалуйста, попробуйте ещё раз через несколько минут либо обратитесь в техническую поддержку."
        )
    }
}
