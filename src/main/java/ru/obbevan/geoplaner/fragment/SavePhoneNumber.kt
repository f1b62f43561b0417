/*
 * Saves a phone number off the main thread, then reloads the cached profile from MapActivity and
 * redraws the fragment. Any exception, including requireActivity() on a detached fragment, is
 * logged to Crashlytics and the logger and shown as a toast.
 */
package ru.obbevan.geoplaner.fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity
import splitties.init.appCtx
import splitties.toast.toast

suspend fun ProfileSettingsFragment.savePhoneNumberAsync(number: String) {
    try {
        withContext(Dispatchers.IO) {
            savePhoneNumberRemote(number)
        }
        userContext.userProfile = (requireActivity() as MapActivity).getUserProfile()
        updateData()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        (context ?: appCtx).toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
    }
}
