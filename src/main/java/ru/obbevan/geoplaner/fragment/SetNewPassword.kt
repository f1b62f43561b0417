/*
 * Changes the account password on the server and refetches the profile in the same IO block. It
 * then keeps the locally remembered password in sync before redrawing the screen.
 */
package ru.obbevan.geoplaner.fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.Geoplaner
import splitties.init.appCtx
import splitties.toast.toast

suspend fun ProfileSettingsFragment.setNewPassword(oldPassword: String, newPassword: String) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.setProfilePassword(userContext.sessionId, oldPassword, newPassword)
            userContext.userProfile = apiClient.getProfile(userContext.sessionId)
        }

        // Update the stored password only if one was saved for automatic login
        if (sharedPreferences.getString("login-password", "")!!.isNotEmpty()) {
            sharedPreferences.edit().putString("login-password", newPassword).apply()
        }

        (requireActivity().application as Geoplaner).password = newPassword

        updateData()
    } catch (e: Exception) {
        // The toast falls back to the application context when the fragment is no longer attached.
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        (context ?: appCtx).toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
    }
}
