/*
 * Loads a course's student record and the tracker's course list on the IO dispatcher, then stacks
 * a LessonFragment for that course over the map container. Any throwable in the block, including
 * no course matching courseId, is logged to Crashlytics and the logger and shown as a short toast
 * instead.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R

internal suspend fun MapNowFragment.loadCourse(
    courseTrackerId: Long,
    courseId: Long
) {
    runCatching {
        val school =
            withContext(Dispatchers.IO) {
                apiClient.getStudentByTrackerIdAndCourseId(
                    userContext.sessionId,
                    courseTrackerId,
                    courseId
                )
            }
        val bundle = Bundle()
        // Only trackerId travels through the fragment arguments; course and school are set as
        // plain properties below.
        bundle.putLong("trackerId", courseTrackerId)
        val lessonFragment =
            Fragment.instantiate(
                requireContext(),
                LessonFragment::class.java.name,
                bundle
            ) as LessonFragment
        val courses = withContext(Dispatchers.IO) { apiClient.getAllCourses(userContext.sessionId, courseTrackerId) }

        // Throws NullPointerException when no course has courseId, which runCatching routes to the
        // toast, so no fragment is added.
        lessonFragment.course = courses.firstOrNull { it.idCourse == courseId }!!
        lessonFragment.premadeSchool = school
        lessonFragment.updateCoursesList = { }
        lessonFragment.scrollToLast = true
        // The back-stack entry lets Back remove the lesson and reveal the map again.
        requireFragmentManager()
            .beginTransaction()
            .add(
                R.id.map_fragment_container,
                lessonFragment
            )
            .addToBackStack(null)
            .commit()
    }.onFailure {
        FirebaseCrashlytics.getInstance().log("$it")
        log.error(it.message)

        Toast
            .makeText(
                requireActivity(),
                "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                Toast.LENGTH_SHORT
            )
            .show()
    }
}
