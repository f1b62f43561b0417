/*
 * Extends the tracker settings fragment with a suspend action that sends a force-place request for
 * the current tracker on the IO dispatcher, then shows a confirmation alert. Failures are logged
 * and reported by a toast.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.error

internal suspend fun TrackerSettingsFragment.sendCr() {
    try {
        loadingDialog.show()

        withContext(Dispatchers.IO) {
            apiClient.sendForcePlace(userContext.sessionId, tracker.trackerId)
        }

        loadingDialog.dismiss()

        requireActivity().alert("В течение двух минут часы будут обновлять местоположение каждые 10 секунд.") {
            positiveButton("Ок") {}
        }.show()
    } catch (ex: Exception) {
        // Dismissed here as well, so the loading dialog closes whether the request succeeds or
        // throws.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(ex.toString())
        log.error(ex.message)
        Toast.makeText(requireActivity(), "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
    }
}
