/*
 * Saves a tracker's pedometer on/off state with no loading dialog: the save and the profile reload
 * both run on the IO dispatcher, then updateData redraws the screen. On failure the pedometer
 * switch is reset and an error toast is shown.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Switch
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R

internal suspend fun TrackerSettingsFragment.savePedometerState(state: Boolean) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.saveProfileTrackerPedo(
                userContext.sessionId,
                tracker.trackerId,
                state
            )
            // Inside the IO block, so if the save succeeds but this reload throws, the switch is
            // still reset in the catch.
            userContext.userProfile = apiClient.getProfile(userContext.sessionId)
        }
        updateData()
    } catch (e: Exception) {
        // Put the switch back to the tracker's saved state
        view!!.findViewById<Switch>(R.id.tracker_settings_pedometer).isChecked = tracker.pedometerState
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        Toast.makeText(
            requireActivity(),
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
