/*
 * Fetches the current course's banner bytes on the IO dispatcher and caches them through the
 * fragment. It then decodes them into a bitmap with 16-pixel rounded corners, shows it in the
 * lesson banner view and hides that view's progress bar. Any failure on the way is logged to
 * Crashlytics and the fragment's log instead of being rethrown.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R

class CourseBannerDownloadTask(private val fragment: LessonFragment) {
    suspend fun run() {
        try {
            val banner = withContext(Dispatchers.IO) {
                fragment.apiClient.getCourseBanner(
                    fragment.userContext.sessionId,
                    fragment.course!!.idCourse
                )
            }

            // Caching runs before decoding, so the bytes are stored even if decoding or a later
            // view lookup throws.
            fragment.saveBannerToCache(fragment.course!!.idCourse, banner)

            val bitmap = BitmapFactory.decodeByteArray(banner, 0, banner.size)
            val circularCourseImage = RoundedBitmapDrawableFactory.create(fragment.resources, bitmap)
            circularCourseImage.cornerRadius = 16f
            fragment.view!!.findViewById<ImageView>(R.id.lesson_banner)
                .setImageDrawable(circularCourseImage)
            fragment.view!!.findViewById<ProgressBar>(R.id.lesson_banner_progress_bar)
                .visibility = View.GONE
        } catch (ex: Throwable) {
            FirebaseCrashlytics.getInstance().log(ex.toString())
            fragment.log.error(ex.message)
        }
    }
}
