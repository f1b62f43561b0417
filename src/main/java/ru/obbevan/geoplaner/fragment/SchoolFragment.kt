/*
 * Shows the school section screen and routes the user from it to the course and Moskvyonok
 * screens. When the activity is created, a main-thread coroutine fetches the profile on the IO
 * dispatcher if it has no trackers yet, then wires the card and back-button clicks. All of this
 * reads the application-wide userContext.userProfile. The school card opens a tracker selector
 * dialog that calls back into toLessonFragment, and toMoskvFragment opens the info screen for a
 * chosen tracker.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.ProfileTrackerColor
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.net.entity.ProfileTrackerFrame
import ru.obbevan.geoplaner.net.entity.TrackerModel

/**
 * School section fragment.
 */
class SchoolFragment : Fragment() {
    val log = AnkoLogger(SchoolFragment::class.java)

    /**
     * Lazy, so the application is looked up on first use, after the fragment is attached;
     * requireActivity throws if this runs earlier.
     */
    val apiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val userContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val utils by lazy { (requireActivity().application as Geoplaner).utils }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_school, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        GlobalScope.launch(Dispatchers.Main) {
            // Load Tracker Data from API.
            if (userContext.userProfile.trackers == null) {
                // The fetched profile replaces the whole shared userProfile, not just its
                // trackers, and only when trackers is null.
                userContext.userProfile = withContext(Dispatchers.IO) {
                    apiClient.getProfile(userContext.sessionId)
                }
            }
            // The user may have left the screen while the profile loaded.
            view ?: return@launch

            // Set up HappyIntellectSchool RelativeLayout OnClickListener.
            view!!.findViewById<RelativeLayout>(R.id.school_happy_intellect_school_layout).setOnClickListener {
                // Drops OBBEVAN_P and OBBEVAN_P_ECO models. For example, three trackers with one
                // OBBEVAN_P leave two, plus the parents' entry makes three items; toMutableList is
                // needed so that entry can be appended.
                val items = userContext.userProfile.trackers
                    .filter {it.model != TrackerModel.OBBEVAN_P && it.model != TrackerModel.OBBEVAN_P_ECO }
                    .toMutableList()
                items.add(appTrackerDTO())
                val schoolTrackerSelectorDialogFragment = SchoolTrackerSelectorDialogFragment()
                schoolTrackerSelectorDialogFragment.trackers = items
                // The dialog keeps this reference so its toLessonFragment can call back into this
                // fragment.
                schoolTrackerSelectorDialogFragment.fragment = this@SchoolFragment
                schoolTrackerSelectorDialogFragment.show(requireFragmentManager(), "tracker_selector")
            }

            // The school card: a tracker activated for Moskvyonok (contract and UID both set) opens
            // its screens through the selector (MoskvTrackerSelectorDialogFragment.toMoskvFragment).
            view!!.findViewById<RelativeLayout>(R.id.school_moskv_layout).setOnClickListener {
                val moskvTrackerSelector = MoskvTrackerSelectorDialogFragment()
                // A null ID counts as 0, so a tracker with contract 5 and a null UID is left out.
                moskvTrackerSelector.moskvTrackers = userContext.userProfile.trackers
                    .filter { (it.isppContractId ?: 0L) != 0L && (it.trackerUID ?: 0L) != 0L }
                moskvTrackerSelector.show(requireFragmentManager(), "moskv_tracker_selector")
            }

            // Set up back ImageView OnClickListener.
            view!!.findViewById<ImageView>(R.id.school_bar_back).setOnClickListener {
                requireFragmentManager().popBackStack()
            }
        }
    }

    /**
     * The tracker ID travels in the arguments Bundle under "trackerId". The transaction uses add
     * rather than replace, so this fragment stays underneath, and the back-stack entry lets Back
     * remove the courses screen.
     */
    fun toLessonFragment(trackerId: Long) {
        val fragmentArgs = Bundle()
        fragmentArgs.putLong("trackerId", trackerId)
        val fragment = Fragment.instantiate(requireContext(), CoursesFragment::class.java.name, fragmentArgs)
        requireFragmentManager().beginTransaction()
            .add(R.id.map_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun toMoskvFragment(tracker: ProfileTrackerDTO) {
        // The tracker is assigned as a field rather than through arguments, so it is not in the
        // Bundle the framework restores.
        val fragment = Fragment.instantiate(requireContext(), MoskvInfoFragment::class.java.name)
        (fragment as MoskvInfoFragment).tracker = tracker
        requireFragmentManager().beginTransaction()
            .add(R.id.map_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Builds an extra list entry whose trackerId is the user's own userId, so choosing it passes
     * that ID to toLessonFragment.
     */
    fun appTrackerDTO(): ProfileTrackerDTO {
        val tracker = ProfileTrackerDTO()
        tracker.name = "Для родителей"
        tracker.trackerId = userContext.userProfile.userId
        tracker.frame = ProfileTrackerFrame.SIMPLE
        tracker.color = ProfileTrackerColor.BLUE
        return tracker
    }
}
