/*
 * Sends a reboot command for the fragment's tracker on the IO dispatcher while the loading dialog
 * is shown. On success it shows a confirmation alert. On failure it logs the error and shows a
 * short toast.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.error

internal suspend fun TrackerSettingsFragment.rebootTrackerAsync() {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            sendRebootTracker()
        }

        loadingDialog.dismiss()
        requireActivity().alert("Часы будут перезагружены в течение нескольких минут.", null, rebootTrackerAlert).show()
    } catch (e: Exception) {
        // The dialog is also dismissed on failure, so it never stays open after a failed request.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        Toast.makeText(
            requireActivity(),
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
