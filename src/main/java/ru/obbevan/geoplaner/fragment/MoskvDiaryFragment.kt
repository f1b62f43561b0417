/*
 * Shows one day's diary entries in a list, with buttons to step the selected day back or forward
 * and a dialog to pick a date. One Calendar holds the selected day. Every control changes it and
 * then calls getDiary, which updates the header labels, filters the in-memory example entries to
 * that day, gives them to the adapter and switches between the list and the empty-state view. The
 * adapter must be installed in onViewCreated before getDiary first runs, because getDiary casts it
 * to MoskvDiaryAdapter and asserts it is non-null.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import kotlinx.android.synthetic.main.fragment_moskv_diary.*

import org.jetbrains.anko.AnkoLogger

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.MoskvDiaryAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ItekoDiary
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class MoskvDiaryFragment : Fragment() {

    val log = AnkoLogger(MoskvDiaryFragment::class.java)

    /**
     * These are looked up from the Geoplaner application on first access. requireActivity throws
     * if the fragment is not attached at that moment.
     */
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val utils: Utils by lazy { (requireActivity().application as Geoplaner).utils }
    /**
     * Holds the selected day. It starts at the current date and time and is changed in place by
     * every date control, so its time of day never changes.
     */
    val calendar: Calendar = Calendar.getInstance()

    var tracker: ProfileTrackerDTO? = null

    // Hardcoded example entries displayed in the diary list
    val diaryExamples = mutableListOf(
        ItekoDiary(Date(1569693368000), "Математика", "Величины и числовые системы", "09:00-09:45", "4 5"),
        ItekoDiary(Date(1569693368000), "Русский яз.", "Правописание падежных окончаний", "10:00-10:45", "3"),
        ItekoDiary(Date(1569693368000), "Английский яз.", "Одежда. Clothes", "11:00-11:45","5"),
        ItekoDiary(Date(1569693368000), "Физкультура", "", "12:00-12:45", "H"),
        ItekoDiary(Date(1569693368000), "Математика", "Величины и числовые системы", "09:00-09:45", "2"),
        ItekoDiary(Date(1569693368000), "Русский яз.", "Правописание падежных окончаний", "10:00-10:45","1"),
        ItekoDiary(Date(1569693368000), "Английский яз.", "Одежда. Clothes", "11:00-11:45","5"),
        ItekoDiary(Date(1569693368000), "Физкультура", "", "12:00-12:45", "H"),
        ItekoDiary(Date(1569693368000), "Математика", "Величины и числовые системы", "09:00-09:45", "4"),
        ItekoDiary(Date(1569693368000), "Русский яз.", "Правописание падежных окончаний", "10:00-10:45", "4"),
        ItekoDiary(Date(1569693368000), "Английский яз.", "Одежда. Clothes", "11:00-11:45", "5"),
        ItekoDiary(Date(1569693368000), "Физкультура", "", "12:00-12:45", "H")
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_moskv_diary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty adapter is set up first so that the cast and the non-null assertion in getDiary
        // hold on every call.
        moskv_diary_list.adapter = MoskvDiaryAdapter(mutableListOf())
        moskv_diary_list.addItemDecoration(
            DividerItemDecoration(context, R.drawable.recycler_items_divider)
        )

        moskv_diary_calendar_previous.setOnClickListener {
            // Adding to DAY_OF_YEAR also moves across month and year boundaries, so 1 January
            // minus one day becomes 31 December of the previous year.
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            getDiary()
        }
        moskv_diary_calendar_next.setOnClickListener {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            getDiary()
        }
        moskv_diary_calendar_selector_layout.setOnClickListener {
            // The dialog opens on the currently selected date. Its month is zero-based like
            // Calendar.MONTH, so year, month and day pass through in both directions unchanged.
            val dialog = DatePickerDialog.newInstance(
                DatePickerDialog.OnDateSetListener { _, year, month, day ->
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DAY_OF_MONTH, day)
                    getDiary()
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            dialog.accentColor = resources.getColor(R.color.normal)
            dialog.show(
                requireActivity().fragmentManager,
                "datePicker"
            )
        }

        // Fills the header and list for the starting day, today, as soon as the view exists.
        getDiary()
    }

    internal fun getDiary() {

        // The weekday and date labels are written before filtering, so the header follows the
        // selected day even when it has no entries.
        moskv_diary_calendar_selector_weekday.text =
            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        moskv_diary_calendar_selector_date.text =
            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)

        val hasDiaryRecords = diaryExamples.any { compareToSelectedDate(it.date) }

        // When nothing matches, an empty list replaces the adapter's data so the previous day's
        // entries do not stay on screen.
        if (hasDiaryRecords) {
            (moskv_diary_list.adapter as MoskvDiaryAdapter).diary = diaryExamples.filter {
                Calendar.getInstance().apply { time = it.date }.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
            }.toMutableList()
            moskv_diary_list.adapter!!.notifyDataSetChanged()
        } else {
            (moskv_diary_list.adapter as MoskvDiaryAdapter).diary = mutableListOf()
            moskv_diary_list.adapter!!.notifyDataSetChanged()
        }

        // Reads back the list just assigned and shows the empty-state text in place of the list
        // when that list has no items.
        if ((moskv_diary_list.adapter as MoskvDiaryAdapter).diary.isEmpty()) {
            moskv_diary_list_empty.visibility = TextView.VISIBLE
            moskv_diary_list.visibility = RecyclerView.GONE
        } else {
            moskv_diary_list_empty.visibility = TextView.GONE
            moskv_diary_list.visibility = RecyclerView.VISIBLE
        }
    }

    /**
     * Converts the date with a default-zone Calendar and ignores the time of day. 10 January 2019
     * and 10 January 2020 both have DAY_OF_YEAR 10 but differ in YEAR, so the result for that pair
     * is false.
     */
    private fun compareToSelectedDate(date: Date) : Boolean {
        return Calendar.getInstance().apply { time = date }.let {
            it.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
                    it.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
        }
    }

}
