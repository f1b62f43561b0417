/*
 * Refreshes the chat fragment's data by fetching the user profile on the IO dispatcher if it is
 * not loaded yet, then reading cached files and requesting messages. Any exception in these steps
 * is logged to Crashlytics and the fragment log and shown as an error toast.
 */
package ru.obbevan.geoplaner.fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import splitties.init.appCtx
import splitties.toast.toast

class ChatDataLoader(@JvmField val fragment: ChatFragment) {
    suspend fun load() {
        try {
            // A null trackers list means the profile is fetched first, so a profile that already
            // has trackers is not fetched again.
            if (fragment.userContext.userProfile.trackers == null) {
                fragment.userContext.userProfile = withContext(Dispatchers.IO) {
                    ProfileLoader(this@ChatDataLoader).load()
                }
            }
            fragment.readCachedFiles()
            fragment.getMessages()
        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().log(exception.toString())
            fragment.log.error(exception.message)
            (fragment.context ?: appCtx).toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
        }
    }
}
