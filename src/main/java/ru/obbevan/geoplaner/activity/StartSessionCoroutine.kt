/*
 * Logs in with a phone number and password. It starts a session on the IO dispatcher, fetches the
 * profile for the returned session id, stores that profile in the application's user context, then
 * passes the session id to the activity. The two calls must run in this order because the profile
 * request needs the session id. On success the loading dialog is not dismissed here.
 */
package ru.obbevan.geoplaner.activity

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.net.exceptions.AuthException
import splitties.toast.longToast

internal class StartSessionCoroutine(private val activity: LoginActivity,
                                     private val phoneNumber: String,
                                     private val password: String) {

    suspend operator fun invoke() {
        try {
            activity.loadingDialog.show()
            val sid = withContext(Dispatchers.IO) {
                activity.apiClient.startSession(phoneNumber, password)
            }
            val context = (activity.application as Geoplaner).userContext
            val userProfile = withContext(Dispatchers.IO) {
                activity.apiClient.getProfile(sid)
            }
            context.userProfile = userProfile
            activity.toOperativeMod(sid)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.toString())
            activity.loadingDialog.dismiss()
            // Only IOException and AuthException produce a toast, and any other exception is only
            // logged. The two when blocks are checked independently, so an exception that matches
            // both types would show both toasts.
            when (e) {
                is IOException -> {
                    activity.longToast("Произошла ошибка. Пожалуйста, попробуйте авторизоваться " +
                            "повторно через некоторое время или обратитесь в поддержку.")
                }
            }
            when (e) {
                is AuthException -> {
                    activity.longToast("В базе не найдено указанных Вами данных. " +
                            "Пожалуйста, проверьте правильность введённых Вами данных.")
                }
            }
            e.printStackTrace()
            activity.log.error("Login error: ${e.message}")
        }
    }
}
