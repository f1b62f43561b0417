/*
 * Passes the profile's type to saveSoundProfile on the IO dispatcher and then calls updateData,
 * with loadingDialog shown meanwhile; any exception dismisses it, goes to Crashlytics and the
 * local log, and shows a toast.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.net.entity.TrackerSoundProfile

suspend fun TrackerSettingsFragment.applyTrackerSoundProfile(profile: TrackerSoundProfile) {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            saveSoundProfile(profile.type)
        }
        // Reached only if the save did not throw.
        updateData()
        loadingDialog.dismiss()
    } catch (e: Exception) {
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
