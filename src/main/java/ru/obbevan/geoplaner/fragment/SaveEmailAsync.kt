/*
 * Sends a new email to the server, then re-reads the profile so local state matches what the
 * server stored. Both calls run on the IO dispatcher before the screen is refreshed. Any exception
 * is logged to Crashlytics and the fragment log, and a short toast reports the failure.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import splitties.init.appCtx
import splitties.toast.createToast

internal suspend fun ProfileSettingsFragment.saveEmailAsync(email: String) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.setProfileEmail(userContext.sessionId, email)
            // Runs only if the email update returned without throwing.
            userContext.userProfile = apiClient.getProfile(userContext.sessionId)
        }
        updateData()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)

        // After suspending, the fragment may be detached, so the application context is used when
        // its own is null.
        createToast(
            context ?: appCtx,
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через " +
                "некоторое время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
