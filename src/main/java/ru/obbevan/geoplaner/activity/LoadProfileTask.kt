/*
 * Fetches the user profile off the main thread and stores it in the activity's user context; on an
 * I/O failure it logs the error and shows an alert set up by ProfileLoadErrorDialog.
 */
package ru.obbevan.geoplaner.activity

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.error

suspend fun loadProfileTask(activity: MapActivity) {
    try {
        // On failure the assignment never happens, so the previous profile stays in place.
        activity.userContext.userProfile = withContext(Dispatchers.IO) {
            activity.fetchProfile()
        }
    } catch (ex: IOException) {
        // Only IOException is caught here; other exceptions reach the caller.
        activity.log.error("Can't get profile: ${ex.message}")
        activity.alert("Невозможно получить данные с сервера. Пожалуйста, проверьте соединение с интернетом, попробуйте ещё раз через некоторое время или обратитесь в техническую поддержку.", null, ProfileLoadErrorDialog(activity)).show()
    }
}
