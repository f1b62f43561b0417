/*
 * Sends the find command to the device. A loading dialog stays up while the call runs, then a
 * confirmation alert appears. On any failure the dialog is closed, the error is logged, and a
 * toast is shown.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.error

suspend fun TrackerSettingsFragment.sendFindObbevanCommandAsync() {
    try {
        loadingDialog.show()
        // The network call runs on the IO dispatcher. The dialog calls around it run in the
        // caller's context, which must be able to touch views.
        withContext(Dispatchers.IO) { sendFindObbevan() }
        loadingDialog.dismiss()

        requireActivity().alert(
            message = "Часы подадут звуковой сигнал в течение нескольких минут.",
            init = { sendFindObbevanCommandAlert() }
        ).show()
    } catch (exception: Exception) {
        // Closing the dialog here keeps it from staying open when the send throws.
        loadingDialog.dismiss()

        FirebaseCrashlytics.getInstance().log("$exception")
        log.error(exception.message)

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
