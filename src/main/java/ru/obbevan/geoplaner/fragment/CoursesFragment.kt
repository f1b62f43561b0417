/*
 * Shows the courses for one tracker: the tracker id comes from the fragment arguments, the course
 * list is fetched from ApiClient on the IO dispatcher, and the list is bound to a new
 * CoursesAdapter on the main thread. The adapter calls back into toLessons and getCourseBanner, so
 * those methods run while this fragment's view exists. Banners are cached as files in the activity
 * cache directory, keyed by course id. Each opened LessonFragment gets a callback that reloads the
 * list here.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.CoursesAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.CoursesDTO
import ru.obbevan.geoplaner.utils.Utils
import splitties.init.appCtx
import splitties.toast.createToast
import java.io.File

class CoursesFragment: Fragment() {

    /**
     * Stays 0 until onViewCreated reads the argument, and loadCourses and toLessons send it to the
     * API, so they must run after that.
     */
    var trackerId: Long = 0L
    val log = AnkoLogger(CoursesFragment::class.java)

    /**
     * Resolved on first access from the application object, and requireActivity throws if the
     * fragment is detached at that moment.
     */
    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }
    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }
    val utils: Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }

    /**
     * Empty until loadCourses succeeds; updateData hands the current list to a fresh adapter.
     */
    var courses: List<CoursesDTO> = listOf()
    /**
     * Cache file name is the prefix plus the course id, so course 42 is stored as
     * "banner_cached_42" in cacheDir.
     */
    val imageCachePrefix = "banner_cached_"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_courses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getLong yields 0 when the key is absent, and it is read before loadCourses so the
        // first request uses the real id.
        trackerId = requireArguments().getLong("trackerId")
        requireView().findViewById<ImageView>(R.id.courses_bar_back).setOnClickListener {
            requireFragmentManager().popBackStackImmediate()
        }

        loadCourses()
    }

    /**
     * Replaces the adapter instead of updating it, so a reload rebinds every row and fetches
     * banners again through getCourseBanner.
     */
    fun updateData() {
        // CoursesList
        requireView().findViewById<RecyclerView>(R.id.courses_recycler_view).adapter =
            CoursesAdapter(courses, this)

        requireView().findViewById<ProgressBar>(R.id.courses_list_loading).visibility =
            View.GONE
    }

    fun toLessons(course: CoursesDTO) {
        // Activated courses need a student record first: LessonFragment opens only after that
        // request succeeds, and on failure only the toast is shown.
        if (course.isActivate()) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val premadeSchool = withContext(Dispatchers.IO) {
                        apiClient.getStudentByTrackerIdAndCourseId(
                            userContext.sessionId, trackerId, course.idCourse
                        )
                    }

                    // откроем лесонфрагмент
                    val bundle = Bundle()
                    bundle.putLong("trackerId", trackerId)
                    val lessonFragment = Fragment.instantiate(
                        requireContext(), LessonFragment::class.java.name, bundle
                    ) as LessonFragment
                    // Data is assigned to properties after instantiate rather than through the
                    // bundle, so only trackerId is in the arguments.
                    lessonFragment.course = course
                    lessonFragment.premadeSchool = premadeSchool
                    // Lets LessonFragment ask this list to reload, for example after a course's
                    // state changes.
                    lessonFragment.updateCoursesList = {
                        loadCourses()
                    }
                    // add keeps this fragment's view underneath, and addToBackStack lets the back
                    // action remove the lesson screen.
                    requireFragmentManager().beginTransaction()
                        .add(R.id.map_fragment_container, lessonFragment)
                        .addToBackStack(null)
                        .commit()
                } catch (th: Throwable) {
                    // Shows the toast with the application context when the fragment has no
                    // context at that point.
                    FirebaseCrashlytics.getInstance().log(th.toString())
                    log.error(th.message)
                    "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."
                        .createToast(context ?: appCtx).show()
                }
            }
        } else {
            // Non-activated courses open without the student request, so premadeSchool keeps
            // whatever LessonFragment has by default.
            val bundle = Bundle()
            bundle.putLong("trackerId", trackerId)
            val lessonFragment = Fragment.instantiate(
                requireContext(), LessonFragment::class.java.name, bundle
            ) as LessonFragment
            lessonFragment.course = course
            lessonFragment.updateCoursesList = {
                loadCourses()
            }
            requireFragmentManager().beginTransaction()
                .add(R.id.map_fragment_container, lessonFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    fun loadCourses() {
        // GlobalScope is not tied to the fragment lifecycle; if the view is gone when this runs,
        // requireView throws and execution lands in the catch block.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Shows the spinner again on every reload, including reloads triggered from
                // LessonFragment, and updateData hides it.
                requireView().findViewById<ProgressBar>(R.id.courses_list_loading).visibility =
                    View.VISIBLE
                courses = withContext(Dispatchers.IO) {
                    apiClient.getAllCourses(userContext.sessionId, trackerId)
                }
                updateData()
            } catch (th: Throwable) {
                FirebaseCrashlytics.getInstance().log(th.toString())
                log.error(th.message)
                "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."
                    .createToast(context ?: appCtx).show()
            }
        }
    }

    /**
     * On a cache hit the file is read and decoded on the calling thread; on a miss the download
     * runs on IO, the bytes are cached, and rendering follows the same steps.
     */
    fun getCourseBanner(courseId: Long, viewholder: CoursesAdapter.CourseAvailableViewHolder) {
        if (checkCache(courseId)) {
            val image = readFromCache(courseId)
            val circularBitmapDrawable =
                RoundedBitmapDrawableFactory
                    .create(resources, BitmapFactory.decodeByteArray(image, 0, image.size))
            // Rounds the banner corners with a radius of 16 pixels.
            circularBitmapDrawable.cornerRadius = 16f
            viewholder.itemView.findViewById<ImageView>(R.id.course_item_banner)
                .setImageDrawable(circularBitmapDrawable)
            viewholder.itemView.findViewById<ProgressBar>(R.id.course_item_banner_progress).visibility =
                View.GONE
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val image = withContext(Dispatchers.IO) {
                        apiClient.getCourseBanner(userContext.sessionId, courseId)
                    }
                    // Written before rendering so the next call for the same id reads from disk
                    // instead of the network.
                    saveToCache(courseId, image)
                    val circularBitmapDrawable =
                        RoundedBitmapDrawableFactory
                            .create(resources, BitmapFactory.decodeByteArray(image, 0, image.size))
                    circularBitmapDrawable.cornerRadius = 16f
                    viewholder.itemView.findViewById<ImageView>(R.id.course_item_banner)
                        .setImageDrawable(circularBitmapDrawable)
                    viewholder.itemView.findViewById<ProgressBar>(R.id.course_item_banner_progress).visibility =
                        View.GONE
                } catch (th: Throwable) {
                    FirebaseCrashlytics.getInstance().log(th.toString())
                    log.error(th.message)
                    "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."
                        .createToast(context ?: appCtx).show()
                }
            }
        }
    }

    private fun checkCache(courseId: Long): Boolean {

        val file = File(requireActivity().cacheDir, "${imageCachePrefix}${courseId}")
        // Only existence is checked, so any file with that name is treated as a valid banner.
        return file.exists()
    }

    private fun readFromCache(courseId: Long): ByteArray {

        return File(requireActivity().cacheDir, "${imageCachePrefix}${courseId}").readBytes()
    }

    private fun saveToCache(courseId: Long, image: ByteArray) {

        val file = File(requireActivity().cacheDir, "${imageCachePrefix}${courseId}")
        // writeBytes overwrites an existing file for the same course id.
        file.writeBytes(image)
    }
}
