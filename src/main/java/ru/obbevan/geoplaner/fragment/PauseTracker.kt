/*
 * Pauses the current tracker on the server behind a loading dialog: the request runs on an IO
 * thread, then the profile is reloaded from the hosting MapActivity and the views are refreshed.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity

internal suspend fun TrackerSettingsFragment.pauseTrackerAsync() {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            apiClient.pauseTracker(userContext.sessionId, tracker.trackerId)
        }.let {
            userContext.userProfile = (activity as MapActivity).getUserProfile()
            updateData()
        }
        loadingDialog.dismiss()
    } catch (e: Exception) {
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        Toast.makeText(requireActivity(), "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
    }
}
