/*
 * Resets the password through the activity's API client while the loading dialog is shown, then
 * shows a success toast and returns the activity to phone-number entry. The network call runs on
 * the IO dispatcher, so invoke must be called from a coroutine. The loading dialog is dismissed on
 * both the success and the failure paths.
 */
package ru.obbevan.geoplaner.activity

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import splitties.toast.toast

internal class SetNewPasswordCoroutine(private val activity: LoginActivity,
                                       private val newPassword: String) {

    suspend operator fun invoke() {
        try {
            activity.loadingDialog.show()
            withContext(Dispatchers.IO) {
                // The activity's phonenumber and code must already be set. If either is null, the
                // !! throws NullPointerException, which falls into the generic error branch.
                activity.apiClient.setNewPassword(activity.phonenumber!!,
                        activity.code!!,
                        newPassword)
            }
            activity.loadingDialog.dismiss()
            activity.toast("Пароль успешно сброшен.")
            activity.toPhoneNumberInput()
        } catch (e: Exception) {
            activity.loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            // An IllegalArgumentException is reported as a wrong SMS code, while I/O errors and
            // every other exception get the same try-later message.
            when (e) {
                is IOException -> {
                    activity.toast("Произошла ошибка. " +
                            "Пожалуйста, попробуйте ещё раз через несколько минут " +
                            "либо обратитесь в техническую поддержку.")
                }
                is IllegalArgumentException -> {
                    activity.toast("Неправильный код из SMS")
                }
                else -> {
                    activity.toast("Произошла ошибка. " +
                            "Пожалуйста, попробуйте ещё раз через несколько минут " +
                            "либо обратитесь в техническую поддержку.")
                }
            }
        }
    }
}
