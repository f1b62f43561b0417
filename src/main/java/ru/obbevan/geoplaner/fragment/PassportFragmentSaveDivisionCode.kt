/*
 * Sends a division code to the server for the current session, then refreshes the data through
 * getSimUserData. A loading dialog stays open while this runs, and a toast reports success or
 * failure.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import splitties.init.appCtx
import splitties.toast.createToast

internal suspend fun PassportFragment.saveDivisionCodeAsync(divisionCode: String) {
    try {
        loadingDialog.show()
        // The network call runs on the IO dispatcher so it does not block the caller's thread. An
        // exception here or in getSimUserData skips the success toast.
        withContext(Dispatchers.IO) {
            apiClient.addDivisionCode(userContext.sessionId, divisionCode)
        }
        getSimUserData()

        loadingDialog.dismiss()
        (context?: appCtx).createToast("Данные сохранены", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // The dialog is dismissed in both branches, so it does not stay open after a failure. The
        // error goes to Crashlytics and to the local log.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        (context?: appCtx)
                .createToast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT)
                .show()
    }
}
