package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.SchoolDTO

class LessonFragment : Fragment() {

    private suspend fun addStudentToSchool(
        school: SchoolDTO
    ) {
        // Any failure, including a null trackerId or course, is logged and swallowed; the confirm
        // button stays visible so the user can retry.
        try {
            loadingDialog.show()
            // Network calls run on IO; the views are touched only after returning to the caller's
            // context.
            withContext(Dispatchers.IO){
                apiClient.studentToSchool(userContext.sessionId, school)
            }
            // Reloaded after enrolling because deleteTrackerFromSchool needs premadeSchool's id; a
            // null here makes a later delete throw.
            premadeSchool =
                withContext(Dispatchers.IO){
                    apiClient.getStudentByTrackerIdAndCourseId(
                        userContext.sessionId, trackerId!!, course!!.idCourse)
                }
            loadingDialog.dismiss()

            updateCoursesList()
            requireView().findViewById<Button>(R.id.lesson_confirm).visibility = View.GONE
            requireView().findViewById<Button>(R.id.lesson_delete).visibility = View.VISIBLE

        } catch (e: Throwable) {
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
        }
    }

    private suspend fun deleteTrackerFromSchool() {
        try {
            loadingDialog.show()
            withContext(Dispatchers.IO){
                apiClient.deleteTrackerFromSchool(userContext.sessionId, premadeSchool!!.id)
            }
            updateCoursesList()
            loadingDialog.dismiss()
            // Pop happens only after the delete and list refresh succeed; on failure the user
            // stays on this screen.
            requireFragmentManager().popBackStackImmediate()

        } catch (e: Throwable) {
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
        }
    }

    private suspend fun getAudioLesson(view: View, lessonNumber: Int) {
        try {
            view.findViewById<ProgressBar>(R.id.lesson_task_play_stop_loading).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.lesson_task_play_stop).visibility = View.GONE

            val lesson =
                withContext(Dispatchers.IO) {
                    apiClient.getAudioByNumber(
                        userContext.sessionId,
                        course!!.idCourse,
                        lessonNumber
                    )
                }
            // Cached right after download, before the player starts, so the cache is filled even
            // if initPlayer or startPlaying throws.
            saveToCache(course!!.idCourse, lessonNumber, lesson.audioLesson)

            view.findViewById<ProgressBar>(R.id.lesson_task_play_stop_loading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.lesson_task_play_stop).visibility = View.VISIBLE

            initPlayer(lesson.audioLesson, view)
            startPlaying()

        } catch (e: Throwable) {
            // On failure the progress bar stays visible and the play icon hidden, so playback
            // cannot be retried from this view.
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
        }
    }
}
