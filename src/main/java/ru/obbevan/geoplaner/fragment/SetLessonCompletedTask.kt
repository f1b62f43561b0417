/*
 * Marks a sent lesson task complete through the API client on the IO dispatcher, then turns the
 * given button green with a done label; any failure closes the loading dialog and is logged.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import splitties.resources.color

internal class SetLessonCompletedTask(
    private val fragment: LessonFragment,
    private val sendedId: Long,
    private val button: TextView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                fragment.apiClient.setCompleteLesson(fragment.userContext.sessionId, sendedId)
            }
            // Reached only when the server call returns without throwing, back on the caller's
            // dispatcher, which must be the UI thread for the view change.
            button.setTextColor(button.color(R.color.green))
            button.text = "Задание выполнено"
        } catch (e: Throwable) {
            fragment.loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log("$e")
            fragment.log.error(e.message)
        }
    }
}
