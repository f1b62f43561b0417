/*
 * Builds a two-button dialog whose confirm button re-sends a lesson's message to the fragment's
 * tracker through the API client on the IO dispatcher, then shows the outcome on the main thread.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.error
import splitties.toast.toast

internal class ResendTaskAlert(
    private val fragment: LessonFragment,
    private val lessonNumber: Int
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) = with(builder) {
        positiveButton("Ок") {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    withContext(Dispatchers.IO) {
                        // The !! on course and trackerId throw inside the try, so a missing value
                        // is logged by the catch instead of crashing the app.
                        fragment.apiClient.reSendLessonMessageToTracker(
                            fragment.userContext.sessionId,
                            fragment.course!!.idCourse,
                            fragment.trackerId!!,
                            lessonNumber
                        )
                    }
                    fragment.toast("Задание отправлено повторно.")
                } catch (e: Throwable) {
                    // Any failure, whether from the network or a null, closes the fragment's
                    // loading dialog and is recorded in Crashlytics and the fragment log.
                    fragment.loadingDialog.dismiss()
                    FirebaseCrashlytics.getInstance().log("$e")
                    fragment.log.error(e.message)
                }
            }
        }
        negativeButton("Отмена") {
        }
    }
}
