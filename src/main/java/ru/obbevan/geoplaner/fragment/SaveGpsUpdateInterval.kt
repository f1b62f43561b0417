/*
 * Saves a tracker's GPS update interval: the server call runs on the IO dispatcher behind a
 * loading dialog, then the profile is reloaded through the host MapActivity and the screen is
 * redrawn with updateData.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity

internal suspend fun TrackerSettingsFragment.saveGpsUpdateInterval(interval: Long) {
    loadingDialog.show()
    try {
        withContext(Dispatchers.IO) {
            apiClient.saveProfileTrackerUpdInterval(
                userContext.sessionId, tracker.trackerId, interval)
        }
        // Runs after withContext returns to the caller's dispatcher, so the reload sees the newly
        // saved interval.
        userContext.userProfile = (activity as MapActivity).getUserProfile()
        updateData()
        loadingDialog.dismiss()
    } catch (e: Exception) {
        // Dismissed on this path too, so a failed save, reload or redraw never leaves the dialog
        // open.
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
