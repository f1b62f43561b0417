/*
 * Saves the full name the same way as the email: update on the server, then reload the profile on
 * the IO dispatcher, then refresh the screen. A failure in either call skips the refresh, logs to
 * Crashlytics and the fragment log, and shows a short toast.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import splitties.init.appCtx
import splitties.toast.createToast

internal suspend fun ProfileSettingsFragment.saveFioAsync(fio: String) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.setProfileFio(userContext.sessionId, fio)
            // Not reached if setProfileFio throws, so the stored profile stays unchanged.
            userContext.userProfile = apiClient.getProfile(userContext.sessionId)
        }
        updateData()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)

        createToast(
            context ?: appCtx,
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через " +
                "некоторое время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
