/*
 * Saves a tracker's colour, name and frame on the server, then reloads the user profile. It then
 * copies the values into the local tracker and refreshes the fragment, its callback and the map
 * activity's tracker list.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.error

import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.ProfileTrackerColor
import ru.obbevan.geoplaner.net.entity.ProfileTrackerFrame

internal suspend fun TrackerSettingsFragment.saveProfileTrackerCNFAsync(
    trackerColor: ProfileTrackerColor,
    trackerName: String,
    trackerFrame: ProfileTrackerFrame
) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.saveProfileTrackerCNF(userContext.sessionId, tracker.trackerId, trackerColor, trackerName, trackerFrame)
        }

        // The profile is fetched only after the save succeeds, so it includes the new settings;
        // any exception skips every local update below.
        userContext.userProfile = withContext(Dispatchers.IO) { apiClient.getProfile(userContext.sessionId) }

        // Local fields change only after both network calls succeed, which keeps the cached
        // tracker in step with the server.
        tracker.name = trackerName
        tracker.color = trackerColor
        tracker.frame = trackerFrame

        updateData()
        callback.invoke()

        (activity as MapActivity).updateTrackersList()
    } catch (e: Exception) {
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
