/*
 * Shows the lessons for one chosen day, with previous and next arrows and a date picker to change
 * the day. Every control changes the one shared calendar field and then calls getSchedule.
 * getSchedule rewrites the weekday and date labels, filters the in-memory scheduleExamples to
 * entries on that day and hands them to the MoskvScheduleAdapter. It then shows either the list or
 * the empty-state text. Views are looked up again through requireView on each call, so getSchedule
 * can run only after onViewCreated has built the layout.
 */
package ru.obbevan.geoplaner.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.collections.mutableListOf

import org.jetbrains.anko.AnkoLogger

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.MoskvScheduleAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ItekoSchedule
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class MoskvScheduleFragment : Fragment() {
    val log = AnkoLogger(this::class.java)

    /**
     * Each lazy property casts the application to Geoplaner the first time it is read, so it must
     * not be touched before the fragment is attached to an activity; later reads reuse the cached
     * value.
     */
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val utils: Utils by lazy { (requireActivity().application as Geoplaner).utils }

    /**
     * Holds the selected day and is shared by the arrows, the picker, getSchedule and
     * compareToSelectedDate; the time of day it was created with is kept, because only its date
     * fields are ever changed.
     */
    val calendar = Calendar.getInstance()
    var tracker: ProfileTrackerDTO? = null
    /**
     * Source that getSchedule filters by day; only the date part of each Date matters for
     * selection, and pair_time is display data only.
     */
    val scheduleExamples = mutableListOf(
        ItekoSchedule(
            date = Date(1548375000000),
            name = "Математика",
            official_name = "Величины и числовые системы",
            pair_time = "09:00-09:45",
            room_number = "4"
        ),
        ItekoSchedule(
            date = Date(1548375000000),
            name = "Русский яз.",
            official_name = "Правописание падежных окончаний",
            pair_time = "10:00-10:45",
            room_number = "4"
        ),
        ItekoSchedule(
            date = Date(1548375000000),
            name = "Английский яз.",
            official_name = "Одежда. Clothes",
            pair_time = "11:00-11:45",
            room_number = "5"
        ),
        ItekoSchedule(
            date = Date(1548375000000),
            name = "Физкультура",
            official_name = "",
            pair_time = "12:00-12:45",
            room_number = "Н"
        )
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_moskv_schedule, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).apply {
            // Starts with an empty MoskvScheduleAdapter because getSchedule casts the adapter to
            // that type and replaces its schedule; a different adapter type here would make those
            // casts throw.
            adapter = MoskvScheduleAdapter(mutableListOf())
        }
        requireView().findViewById<ImageView>(R.id.moskv_schedule_calendar_previous).apply {
            setOnClickListener {
                // Adding to DAY_OF_YEAR also adjusts the larger fields, so stepping back from the
                // first day of a year lands on the last day of the previous year.
                calendar.add(Calendar.DAY_OF_YEAR, -1)
                getSchedule()
            }
        }
        requireView().findViewById<ImageView>(R.id.moskv_schedule_calendar_next).apply {
            setOnClickListener {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                getSchedule()
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.moskv_schedule_calendar_selector_layout).apply {
            setOnClickListener {
                // The picker opens on the currently selected date, and the month value is passed
                // through unchanged in both directions, so the picker and Calendar use the same
                // month numbering.
                DatePickerDialog.newInstance(
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        calendar.set(Calendar.YEAR, year)
                        calendar.set(Calendar.MONTH, monthOfYear)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        getSchedule()
                    },
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                ).show(requireActivity().fragmentManager, "datePicker")
            }
        }
        // First render, for the day the calendar was created on, once every view above exists.
        getSchedule()
    }

    /**
     * Refreshes the labels and the list from calendar; it runs after every date change, so it must
     * also clear the list when nothing matches.
     */
    private fun getSchedule() {
        requireView().findViewById<TextView>(R.id.moskv_schedule_calendar_selector_weekday).apply {
            text = calendar.getDisplayName(
                Calendar.DAY_OF_WEEK,
                Calendar.LONG,
                Locale.getDefault()
            )
        }
        requireView().findViewById<TextView>(R.id.moskv_schedule_calendar_selector_date).apply {
            // Formats as two-digit day, two-digit month and four-digit year, separated by dots; a
            // new formatter is built on each call.
            val df = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            text = df.format(calendar.time)
        }

        // The check and the filter both use compareToSelectedDate; the else branch assigns an
        // empty list so the previous day's entries do not stay on screen.
        if (scheduleExamples.any { compareToSelectedDate(it.date) }) {
            (requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).adapter as MoskvScheduleAdapter)
                .schedule = scheduleExamples.filter { compareToSelectedDate(it.date) }.toMutableList()
            requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).adapter!!.notifyDataSetChanged()
        } else {
            (requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).adapter as MoskvScheduleAdapter).schedule = mutableListOf()
            requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).adapter!!.notifyDataSetChanged()
        }

        // Visibility is decided from the adapter's current list, so the empty-state text and the
        // RecyclerView are never shown together.
        if ((requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).adapter as MoskvScheduleAdapter).schedule.isEmpty()) {
            requireView().findViewById<TextView>(R.id.moskv_schedule_list_empty).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).apply {
                visibility = View.GONE
            }
        } else {
            requireView().findViewById<TextView>(R.id.moskv_schedule_list_empty).apply {
                visibility = View.GONE
            }
            requireView().findViewById<RecyclerView>(R.id.moskv_schedule_list).apply {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Matches on day-of-year plus year in the default time zone and ignores the time of day;
     * checking day-of-year alone would also match the same day in other years.
     */
    private fun compareToSelectedDate(date: Date): Boolean {
        val calendarToCompare = Calendar.getInstance()
        calendarToCompare.time = date
        return (calendarToCompare[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]
                && calendarToCompare[Calendar.YEAR] == calendar[Calendar.YEAR])
    }
}
