/*
 * Refreshes one tracker's map marker from its last location, fetched on the IO dispatcher. The
 * shared snackbar field holds an indefinite progress bar, created only for the selected tracker
 * when none exists and dismissed here only on failure. The shared updateError flag makes a run of
 * consecutive failures log once, until a success resets it.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.Color
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R

internal suspend fun MapNowFragment.updateLastTrackerLocation(trackerId: Long) {
    try {
        val selectedTracker = userContext.userProfile.selectedTracker
        // Show the progress snackbar only for the selected tracker
        if (selectedTracker?.trackerId == trackerId && snackbar == null) {
            // view!! throws when the fragment has no view; the catch below treats that as a failed
            // update.
            snackbar =
                Snackbar.make(
                    view!!.findViewById<CoordinatorLayout>(R.id.map_now_layout),
                    "Обновление данных",
                    Snackbar.LENGTH_INDEFINITE
                )
            snackbar!!.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
            snackbar!!.view.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.normal))
            snackbar!!.show()
        }

        val lastTrackerLocationDto =
            withContext(Dispatchers.IO) {
                apiClient.getLastTrackerLocation(userContext.sessionId, trackerId)
            }
        updateMarkerPosition(trackerId, lastTrackerLocationDto)

        updateError = false
    } catch (ex: Exception) {
        snackbar?.dismiss()
        // Every failure dismisses the snackbar, but logging happens only on the first failure of a
        // run.
        if (!updateError) {
            FirebaseCrashlytics.getInstance().log("$ex")
            log.error(ex.message)
            updateError = true
        }
    }
}
