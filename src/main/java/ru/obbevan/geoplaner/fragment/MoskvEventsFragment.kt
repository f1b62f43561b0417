/*
 * Shows a tracker's entry events for one chosen day in a list, newest first, and lets the user
 * step back one day at a time to add earlier events. Day buttons and a date picker change the
 * shared calendar, updateEvents turns it into start and end bounds, and getEvents fetches that
 * range on an IO thread and refills the adapter. getMoreEvents then walks back from rangeEndTime,
 * which getEvents sets to the selected day's midnight, in 24-hour steps. Both loaders run in
 * coroutines on the main thread, and dayLoads discards day loads that a newer one has overtaken.
 */
package ru.obbevan.geoplaner.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_moskv_events.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.MoskvEventsAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ItekoEvent
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

/**
 * Needs a parent fragment of type MoskvInfoFragment, whose tracker supplies the contract id for
 * every request.
 */
class MoskvEventsFragment : Fragment() {

    val log = AnkoLogger(MoskvEventsFragment::class.java)

    /**
     * Resolved on first use from the Geoplaner application object, as are apiClient and utils, so
     * they may only be read while the fragment is attached to an activity.
     */
    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }

    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }

    val utils: Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }

    /**
     * The selected day; after each updateEvents it holds that day at 00:00:00, and the day buttons
     * and date picker shift it from there.
     */
    val calendar = Calendar.getInstance()

    /**
     * Set in onViewCreated from the parent fragment; both loaders dereference it with !!, so it
     * must be non-null before any load.
     */
    var tracker: ProfileTrackerDTO? = null

    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    /**
     * Upper bound of the next load-more range: getEvents sets it to the selected day's midnight,
     * and each successful getMoreEvents moves it one day earlier.
     */
    var rangeEndTime: Date = Date()

    /** Counts the day loads of getEvents; only the latest one fills the list. */
    var dayLoads = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_moskv_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        moskv_events_calendar_previous.setOnClickListener {
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            updateEvents()
        }

        moskv_events_calendar_next.setOnClickListener {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            updateEvents()
        }

        // Opens the picker on the currently selected day; the chosen year, month and day replace
        // those in calendar, and the list reloads.
        moskv_events_calendar_selector_layout.setOnClickListener {
            val datePickerDialog = DatePickerDialog.newInstance(
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, monthOfYear)
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    updateEvents()
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )

            datePickerDialog.accentColor = resources.getColor(R.color.normal)
            datePickerDialog.show(requireActivity().fragmentManager, "datePicker")
        }


        // Starts with an empty list; getEvents and getMoreEvents fill the adapter's events later.
        moskv_events_list.adapter = MoskvEventsAdapter(ArrayList(), this)

        moskv_events_list.addItemDecoration(
            DividerItemDecoration(
                context, R.drawable.recycler_items_divider
            )
        )

        // The cast throws if this fragment is not hosted inside a MoskvInfoFragment.
        tracker = (parentFragment as MoskvInfoFragment).tracker

        updateEvents()

        // Read after updateEvents has left calendar at the selected day's midnight, so the first
        // load-more covers the 24 hours before that day.
        rangeEndTime = calendar.time
    }

    /**
     * Turns the selected day into bounds for getEvents. For example, if it is now the 10th at
     * 14:00, the 9th gives 9th 00:00:00 to 9th 23:59:59. The 11th gives the current moment for
     * both bounds, since the day's start lies in the future and its end is capped at now.
     */
    private fun updateEvents() {
        // Now for a future day, otherwise the end of the selected day
        val endOfDay = Calendar.getInstance()
        if (endOfDay.time.before(calendar.time)) {
            endOfDay.time = Calendar.getInstance().time
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            endOfDay.time = calendar.time
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        // beginOfDay is the same object as calendar, not a copy, so calendar keeps the midnight
        // just set; only the future case swaps in a fresh instance.
        var beginOfDay = calendar
        if (beginOfDay.time.after(Calendar.getInstance().time)) {
            beginOfDay = Calendar.getInstance()
        }

        // Start of day first, end of day second, as getEvents and getEnterEvents expect.
        getEvents(beginOfDay.time, endOfDay.time)
    }

    /**
     * Adds the 24 hours before rangeEndTime to the list; loadMoreView, when given, is the footer
     * that shows the error state if the load fails.
     */
    fun getMoreEvents(loadMoreView: View?) {
        moskv_events_calendar_selector_weekday.text = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        moskv_events_calendar_selector_date.text = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)

        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Example: a rangeEndTime of the 9th at 00:00 requests the 8th 00:00 to the 9th
                // 00:00. rangeEndTime then becomes the 8th 00:00, so the next call goes one day
                // further back.
                val calendarDaysRange = Calendar.getInstance()
                calendarDaysRange.time = rangeEndTime

                val endDate = calendarDaysRange.time.time

                calendarDaysRange.add(Calendar.DAY_OF_YEAR, -1)
                val startDate = calendarDaysRange.time.time

                val eventsAdapter = moskv_events_list.adapter as MoskvEventsAdapter
                val prevDayEvents = eventsAdapter.events

                val events = withContext(Dispatchers.IO) {
                    apiClient.getEnterEvents(
                        userContext.userProfile.isppLoginPhone,
                        userContext.userProfile.isppToken,
                        tracker!!.isppContractId,
                        startDate,
                        endDate
                    )
                }

                val newEvents = emptyList<ItekoEvent>().toMutableList()

                // Moved back only after the fetch has returned, so a failed request leaves the
                // same day to be tried again.
                rangeEndTime = calendarDaysRange.time

                // Keep only events that differ from the shown ones at the same position
                if (prevDayEvents.size > 0) {
                    for (i in events.indices) {
                        // Events are matched by position only; a fetched event past the shown
                        // count counts as different.
                        if (i >= prevDayEvents.size || prevDayEvents[i].hashCode() != events[i].hashCode()) {
                            newEvents.add(events[i])
                        }
                    }
                } else {
                    newEvents.addAll(events)
                }

                with (moskv_events_list.adapter as MoskvEventsAdapter) {
                    this.events.addAll(newEvents)

                    // sortedBy followed by reversed puts the newest evtDateTime first; the adapter
                    // gets a new list object, and notifyDataSetChanged redraws the list from it.
                    this.events = this.events
                        .sortedBy { it.evtDateTime }
                        .reversed()
                        .toMutableList()

                    moskv_events_list.adapter?.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                // Without a footer view, the failure is only logged.
                if (loadMoreView != null) {
                    loadMoreView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_loading).visibility = View.GONE
                    loadMoreView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_more).visibility = View.GONE
                    loadMoreView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_error).visibility = View.VISIBLE
                }

                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
            }
        }
    }

    /**
     * Updates the weekday and date labels from calendar at once. It then fetches in the
     * background, with the footer showing its loading state, and replaces the list with the events
     * between startDate and endDate.
     */
    fun getEvents(startDate: Date, endDate: Date) {
        moskv_events_calendar_selector_weekday.text = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        moskv_events_calendar_selector_date.text = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)
        // Captures this call's number; after the fetch it is compared with dayLoads to detect a
        // newer day load.
        val dayLoad = ++dayLoads

        GlobalScope.launch(Dispatchers.Main) {
            try {
                val footerView = (moskv_events_list.adapter as MoskvEventsAdapter).footerView
                if (footerView != null) {
                    footerView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_loading).visibility = View.VISIBLE
                    footerView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_more).visibility = View.GONE
                    footerView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_error).visibility = View.GONE
                }

                with(moskv_events_list.adapter as MoskvEventsAdapter) {
                    // Cleared before the fetch, so the old day's events leave the data at once,
                    // though the view only redraws after the fetch.
                    this.events.clear()

                    val events = withContext(Dispatchers.IO) {
                        apiClient.getEnterEvents(
                            userContext.userProfile.isppLoginPhone,
                            userContext.userProfile.isppToken,
                            tracker!!.isppContractId,
                            startDate.time,
                            endDate.time
                        )
                    }
                    // Another day was chosen while this one loaded: its own load fills the list.
                    if (dayLoad != dayLoads) return@launch

                    val newEvents = emptyList<ItekoEvent>().toMutableList()

                    // calendar holds the selected day's midnight here, and that value becomes the
                    // starting point for load-more.
                    rangeEndTime = calendar.time

                    // Keep only events that differ from the shown ones at the same position
                    if (this.events.size > 0) {
                        for (i in this.events.indices) {
                            if (this.events[i].hashCode() != events[i].hashCode()) {
                                newEvents.add(events[i])
                            }
                        }
                    } else {
                        newEvents.addAll(events)
                    }

                    // Equal bounds mean an empty range, as can happen when a future day yields the
                    // current moment for both, so nothing fetched is shown.
                    if (startDate.time == endDate.time) {
                        newEvents.clear()
                    }

                    this.events.addAll(newEvents)

                    // Same newest-first ordering as in getMoreEvents, so day loads and load-more
                    // results share one order.
                    this.events = this.events
                        .sortedBy { it.evtDateTime }
                        .reversed()
                        .toMutableList()

                    moskv_events_list.adapter?.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)

                // The synthetic view property is null once the fragment's view is gone, so the
                // footer is only touched while the list still exists.
                if (moskv_events_list != null) {
                    val footerView = (moskv_events_list.adapter as MoskvEventsAdapter).footerView
                    if (footerView != null) {
                        footerView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_loading).visibility = View.GONE
                        footerView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_more).visibility = View.GONE
                        footerView.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_error).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
