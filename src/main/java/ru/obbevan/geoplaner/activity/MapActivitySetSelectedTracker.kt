/*
 * Switches the user's selected tracker. It first records the choice on the server off the main
 * thread, then updates the local profile and tracker list. Last, it refreshes whichever fragment
 * is in the map container so that it shows the new tracker. Call it from a coroutine. An exception
 * at any step stops the remaining steps and is logged and shown as a toast.
 */
package ru.obbevan.geoplaner.activity

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.error

import splitties.toast.createToast

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.ChatFragment
import ru.obbevan.geoplaner.fragment.CoursesFragment
import ru.obbevan.geoplaner.fragment.HistoryFragment
import ru.obbevan.geoplaner.fragment.MapNowFragment
import ru.obbevan.geoplaner.fragment.MenuFragment
import ru.obbevan.geoplaner.fragment.MonitoringCallFragment
import ru.obbevan.geoplaner.fragment.TrackerSettingsFragment

class MapActivitySetSelectedTracker(
    private val activity: MapActivity,
    private val trackerId: Long
) {

    suspend operator fun invoke() {
        try {
            // Only the server call runs on the IO dispatcher. withContext suspends until that call
            // finishes, then resumes on the caller's context, so the later UI work runs there.
            withContext(Dispatchers.IO) {
                setSelectedTrackerOnServer(activity, trackerId)
            }
            // The local selection changes only after the server call returned without throwing.
            activity.userContext.userProfile.selectedTracker =
                activity.userContext.userProfile.getTracker(trackerId)
            val fragment =
                activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container)
            activity.updateTrackersList()
            // A fragment type not listed here gets no refresh.
            when (fragment) {
                is MapNowFragment -> {
                    fragment.zoomOnTracker(trackerId)
                    fragment.drawTrackerIcon()
                    fragment.getLastTrackerLocation(trackerId)
                    // This is a plain method call that reruns the fragment's resume code; it is
                    // not a lifecycle transition.
                    fragment.onResume()
                }
                is HistoryFragment -> {
                    fragment.updateData()
                }
                is TrackerSettingsFragment -> {
                    fragment.updateData()
                }
                is ChatFragment -> {
                    fragment.readCachedFiles()
                    fragment.getMessages()
                }
                is MonitoringCallFragment -> {
                    fragment.updateData()
                }
                is CoursesFragment -> {
                    // The id has to be set before loadCourses so the courses are fetched for the
                    // new tracker.
                    fragment.trackerId = trackerId
                    fragment.loadCourses()
                }
                is MenuFragment -> {
                    fragment.updateData()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            activity.log.error(e.message)
            activity.createToast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
