/*
 * Loads audio number 1 of the current course on the IO dispatcher. The fragment converts it into a
 * single-item list, which is bound to the example-task RecyclerView, and then the loading spinner
 * is hidden.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.LessonsListAdapter

class ExampleLessonTask(private val fragment: LessonFragment) {
    suspend fun run() {
        try {
            val audioDto = withContext(Dispatchers.IO) {
                fragment.apiClient.getAudioByNumber(fragment.userContext.sessionId,
                    fragment.course!!.idCourse, 1)
            }

            fragment.view!!.findViewById<RecyclerView>(R.id.lesson_example_task).adapter =
                LessonsListAdapter(listOf(fragment.lessonToSendedLesson(audioDto)), fragment)

            fragment.view!!.findViewById<ProgressBar>(R.id.lesson_example_loading).visibility = View.GONE
        } catch (ex: Throwable) {
            // Only this failure path dismisses the fragment's loading dialog; the error is then
            // logged like in the banner task.
            fragment.loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(ex.toString())
            fragment.log.error(ex.message)
        }
    }
}
