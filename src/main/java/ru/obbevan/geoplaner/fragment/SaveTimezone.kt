/*
 * Sends the chosen time zone to the API on the IO dispatcher, then refreshes
 * userContext.userProfile from MapActivity and calls updateData().
 */
package ru.obbevan.geoplaner.fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.TimeZone
import splitties.init.appCtx
import splitties.toast.toast

suspend fun ProfileSettingsFragment.saveTimezoneAsync(zone: TimeZone) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.setProfileTimeZone(userContext.sessionId, zone)
        }

        // Runs only after the server accepted the zone; an API error skips the refresh and goes to
        // the catch block.
        userContext.userProfile = (requireActivity() as MapActivity).getUserProfile()

        updateData()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        (context ?: appCtx).toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
    }
}
