package ru.obbevan.geoplaner.activity

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.net.entity.PushNotificationPlatform

/**
 * Any exception is logged and swallowed, so a failed authorization leaves the session id unchanged
 * and the caller is not told.
 */
suspend fun loadSession(activity: MapActivity) {
    try {
        // Авторизация
        activity.userContext.sessionId = (activity.application as Geoplaner).authorize()
        // Регистрация уведомлений
        withContext(Dispatchers.IO) {
            // A Firebase token that is still null is skipped here (the push service registers it
            // when it arrives), so the profile load below still runs.
            activity.apiClient.registerNotificationToken(
                activity.userContext.sessionId,
                PushNotificationPlatform.ANDROID,
                FirebaseInstanceId.getInstance().token ?: return@withContext
            )
        }
        // Загрузка данных пользователя, если ещё не загружены
        if (activity.userContext.userProfile.trackers == null) {
            // Runs only when trackers is null; a loaded empty list does not trigger a reload.
            activity.loadProfile()
        }
    } catch (e: Exception) {
        val loggerTag = activity.log.loggerTag
        if (Log.isLoggable(loggerTag, Log.ERROR)) {
            // Falls back to the text "null" when the exception has no message.
            Log.e(loggerTag, e.message?.toString() ?: "null")
        }
        FirebaseCrashlytics.getInstance().log(e.toString())
    }
}
