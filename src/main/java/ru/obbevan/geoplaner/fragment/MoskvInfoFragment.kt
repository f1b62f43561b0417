/*
 * Shows the info screen for one tracker. It inflates a layout, makes sure the user profile holds
 * trackers, then builds a tabbed pager of child pages and fills the name and school-status labels.
 * The tracker is assigned from outside and passed to every child page. Shared services come lazily
 * from the application object, so they are read only once the fragment is attached.
 */
package ru.obbevan.geoplaner.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.android.tools.build.jetifier.core.utils.Log
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.MoskvFragmentInfoAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO

class MoskvInfoFragment : Fragment() {

    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }

    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }

    /**
     * Built from the host activity on first access, so it exists only once something touches it,
     * and that needs the fragment to be attached.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    /**
     * Must be assigned before the coroutine in onViewCreated runs, because both it and
     * createInfoFragments read it with no initialization check.
     */
    lateinit var tracker: ProfileTrackerDTO

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_moskv_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on the main thread so view lookups are allowed; only the profile fetch is moved to
        // IO. The scope is not tied to the fragment, so it stops once it resumes if the view is
        // destroyed by then.
        GlobalScope.launch(Dispatchers.Main) {
            // The whole profile is fetched again only when trackers is null; a profile that
            // already holds trackers, even an empty list, is kept.
            if (userContext.userProfile.trackers == null) {
                userContext.userProfile =
                    withContext(Dispatchers.IO) { apiClient.getProfile(userContext.sessionId) }
            }
            view ?: return@launch

            // The adapter gets the child fragment manager, so the pages are owned by this fragment
            // rather than by the activity.
            requireView().findViewById<ViewPager>(R.id.moskv_info_view_pager).adapter =
                MoskvFragmentInfoAdapter(childFragmentManager, createInfoFragments())

            // setupWithViewPager takes the tab titles from the adapter, so the adapter has to be
            // set first, as it is above.
            requireView().findViewById<TabLayout>(R.id.moskv_info_tabs)
                .setupWithViewPager(requireView().findViewById(R.id.moskv_info_view_pager))
            Log.e("schoolIs","tracker: "+tracker.toString())
            if (tracker != null) {
                requireView().findViewById<TextView>(R.id.txt_moskv_name).text =  tracker.isppChildName
            }
            // A null last-location status shows the fixed "not at school" text; any other value is
            // shown as it is.
            requireView().findViewById<TextView>(R.id.txt_school_state).text =
            if(tracker.isppLastLocStatus==null){ "Не в школе" }else tracker.isppLastLocStatus
            Log.e("schoolIs","traclerStatus:"+tracker.status.toString())
            Log.e("schoolIs","trackerStudies:"+tracker.trackerStudies.toString())
            Log.e("schoolIs","trackerStudies:"+tracker.toString())
            // The dismiss runs only after the labels are filled, so an exception in any earlier
            // step skips it.
            loadingDialog.dismiss()
        }

    }

    /**
     * Each page is paired with its tab title; list order sets tab order: events, finances, diary,
     * homework, marks, schedule.
     */
    private fun createInfoFragments(): List<Pair<Fragment, String>> = mutableListOf<Pair<Fragment,String>>().apply{
        // The events and payments pages are created by class name and the rest by constructor; in
        // both cases the tracker is set before the page reaches the adapter.
        add(Pair((Fragment.instantiate(requireContext(),
            MoskvEventsFragment::class.java.name) as MoskvEventsFragment)
            .apply {
                this.tracker=this@MoskvInfoFragment.tracker
            }, "События"))
        add(Pair((Fragment.instantiate(requireContext(),
            MoskvPaymentsFragment::class.java.name) as MoskvPaymentsFragment)
            .apply {
                this.tracker=this@MoskvInfoFragment.tracker
            }, "Финансы"))
        // The further pages, which like the two above take the tracker.
        add(Pair(MoskvDiaryFragment().apply { tracker = this@MoskvInfoFragment.tracker }, "Дневник"))
        add(Pair(MoskvHomeworkFragment().apply { tracker = this@MoskvInfoFragment.tracker }, "Домашние задания"))
        add(Pair(MoskvMarksFragment().apply { tracker = this@MoskvInfoFragment.tracker }, "Оценки"))
        add(Pair(MoskvScheduleFragment().apply { tracker = this@MoskvInfoFragment.tracker }, "Расписание"))
    }
}
