/*
 * Resumes a paused tracker: the server call runs first, then the refreshed profile is stored in
 * the shared user context, then the fragment redraws from it, with the loading dialog shown
 * throughout.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error

internal suspend fun TrackerSettingsFragment.depauseTrackerWork() {
    try {
        loadingDialog.show()

        // Depause the tracker on the server...
        withContext(Dispatchers.IO) {
            apiClient.depauseTracker(userContext.sessionId, tracker.trackerId)
        }

        // ...Update user profile...
        userContext.userProfile = withContext(Dispatchers.IO) {
            // Fetched only after the depause call returns, so the stored profile reflects the new
            // tracker state.
            apiClient.getProfile(userContext.sessionId)
        }

        // ...And update fragment data again.
        updateData()
        loadingDialog.dismiss()
    }
    catch (e: Exception) {
        // Any exception from either network call or from updateData ends up here, and the toast is
        // the only feedback the user gets.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        Toast.makeText(requireActivity(),
            "Ошибка при обновлении данных." +
                    " Пожалуйста, попробуйте снова через некоторое" +
                    " время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT).show()
    }
}
