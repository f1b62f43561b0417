/*
 * Switches the tracker's dialer on or off through the API. After that it reloads the user profile
 * from the host MapActivity and refreshes the fragment. On any exception the dialer switch goes
 * back to the tracker's stored state, and the error is logged and reported with a toast.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Switch
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity

suspend fun TrackerSettingsFragment.setDialerStateAsync(state: Boolean) {
    try {
        withContext(Dispatchers.IO) {
            // true sends an unlock request and false sends a lock request, both for the current
            // session and trackerId.
            if (state)
                apiClient.appUnlockRequest(userContext.sessionId, tracker.trackerId)
            else
                apiClient.appLockRequest(userContext.sessionId, tracker.trackerId)
        }
        (activity as MapActivity).also {
            // The profile is replaced only after the request returns without throwing.
            userContext.userProfile = it.getUserProfile()
        }
        // updateData() runs after the profile has been replaced.
        updateData()
    } catch (e: Exception) {
        (view!!.findViewById(R.id.tracker_settings_dialer) as Switch)
            .also { it.isChecked = tracker.dialingState }

        FirebaseCrashlytics.getInstance().log("$e")
        log.error(e.message)

        Toast.makeText(
            requireActivity(),
            "Ошибка при обновлении данных. " +
                    "Пожалуйста, попробуйте снова через некоторое время " +
                    "или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        )
            .show()
    }
}
