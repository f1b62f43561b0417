/*
 * Requests a shutdown of the current tracker through apiClient on the IO dispatcher, with
 * loadingDialog shown meanwhile, then tells the user in an alert that the watch turns off within
 * minutes.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.error

suspend fun TrackerSettingsFragment.runTrackerShutdown() {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            apiClient.shutdownTracker(userContext.sessionId, tracker.trackerId)
        }
        loadingDialog.dismiss()
        requireActivity().alert("Часы будут выключены в течение нескольких минут.") {
            // The button only closes the alert.
            positiveButton("Ок") {}
        }.show()
    } catch (e: Exception) {
        // Needed because an exception skips the dismiss on the success path.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        Toast.makeText(
            requireActivity(),
            "Ошибка при обновлении данных." +
                    " Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
