/*
 * Runs user registration on the IO dispatcher while the confirm button is disabled and a loading
 * dialog is shown, then sets registered and moves to the completion step. Any exception is logged
 * to Crashlytics, undoes the inRegistration flag and button lock, and picks a toast by exception
 * type.
 */
package ru.obbevan.geoplaner.activity

import android.widget.Button
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.obbevan.geoplaner.R
import splitties.toast.toast

internal suspend fun LoginActivity.registerUserInBackground(fio: String, phoneNumber: String, email: String, userCode: String) {
    try {
        inRegistration = true
        // Disabled before the request so it cannot be pressed again while registration runs; it is
        // re-enabled only on failure.
        findViewById<Button>(R.id.login_confirm).isEnabled = false
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            apiClient.registerUser(fio, phoneNumber, email, userCode)
        }
        registered = true
        loadingDialog.dismiss()
        toRegistrationComplete()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        inRegistration = false
        loadingDialog.dismiss()
        findViewById<Button>(R.id.login_confirm).isEnabled = true
        // An IllegalArgumentException is reported as a wrong SMS code; an IOException or anything
        // else gets the generic retry message.
        when (e) {
            is IOException ->
                toast(
                    "Произошла ошибка. Пожалуйста, попробуйте ещё раз через несколько минут либо обратитесь в техническую поддержку."
                )
            is IllegalArgumentException -> toast("Неправильный код из SMS")
            else ->
                toast(
                    "Произошла ошибка. Пожалуйста, попробуйте ещё раз через несколько минут либо обратитесь в техническую поддержку."
                )
        }
    }
}
