/*
 * Loads the user profile on the IO dispatcher, stores it in the shared user context and then calls
 * init. If the load throws an IOException, it logs the error and shows a dialog whose only action
 * is a retry.
 */
package ru.obbevan.geoplaner.fragment

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.error

internal suspend fun MapNowFragment.fetchProfile() {
    try {
        userContext.userProfile = withContext(Dispatchers.IO, loadProfileBlock)
        init()
    } catch (e: IOException) {
        log.error { "Can't get profile: ${e.message}" }
        requireActivity().alert("Невозможно получить данные с сервера. " +
                "Пожалуйста, проверьте соединение с интернетом, попробуйте ещё раз через некоторое время " +
                "или обратитесь в техническую поддержку.") {
            // The dialog cannot be dismissed, so the retry button, which calls loadProfile, is the
            // only way out of it.
            isCancelable = false
            positiveButton("Повторить") {
                loadProfile()
            }
        }.show()
    }
}
