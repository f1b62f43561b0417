/*
 * Shows homework for one selected day. A single shared Calendar holds that day, and the
 * previous/next buttons and the date picker all move it and then call getHomework. getHomework
 * rewrites the weekday and date labels and loads the entries from the in-memory homeworkExamples
 * list that fall on that day into the adapter. When no entry matches, the empty-state view
 * replaces the RecyclerView. The lazy service properties read the Geoplaner application object, so
 * they can only be touched while the fragment is attached to an activity.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import kotlinx.android.synthetic.main.fragment_moskv_homework.view.*

import org.jetbrains.anko.AnkoLogger

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.MoskvHomeworkAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ItekoHomework
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class MoskvHomeworkFragment : Fragment() {

    var tracker : ProfileTrackerDTO? = null
    val log = AnkoLogger(MoskvHomeworkFragment::class.java)
    /**
     * Resolved on first access, not at construction, because requireActivity throws before the
     * fragment is attached.
     */
    val userContext : UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }
    val apiClient : ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }
    val utils : Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }
    /**
     * The selected day starts as the current moment in the default time zone. Every listener
     * changes this one instance, so the hour and minute fields keep their creation values while
     * the date moves.
     */
    val calendar = Calendar.getInstance()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_moskv_homework, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts with an empty list; getHomework replaces the adapter's homework on every date
        // change.
        requireView().moskv_homework_list.adapter = MoskvHomeworkAdapter(ArrayList())
        requireView().moskv_homework_list.addItemDecoration(
            DividerItemDecoration(
                context,
                R.drawable.recycler_items_divider
            )
        )
        requireView().moskv_homework_calendar_previous.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Calendar.add carries across month and year boundaries, so 1 January minus one
                // day becomes 31 December of the previous year.
                calendar.add(Calendar.DAY_OF_YEAR, -1)
                getHomework()
            }
        })
        requireView().moskv_homework_calendar_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                getHomework()
            }
        })

        requireView().moskv_homework_calendar_selector_layout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The picker opens on the currently selected date. Its monthOfYear is zero-based
                // like Calendar.MONTH, so the values are copied without adjustment.
                val datePickerDialog = DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(
                        view: DatePickerDialog?,
                        year: Int,
                        monthOfYear: Int,
                        dayOfMonth: Int
                    ) {
                        calendar.set(Calendar.YEAR, year)
                        calendar.set(Calendar.MONTH, monthOfYear)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        getHomework()
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                datePickerDialog.accentColor = resources.getColor(R.color.normal)
                // Shown through the activity's fragmentManager under the tag "datePicker".
                datePickerDialog.show(requireActivity().fragmentManager, "datePicker")
            }
        })
        // First load for today's date, after all listeners are in place.
        getHomework()
    }
    // Sample homework entries shown in the list
    val homeworkExamples = mutableListOf<ItekoHomework>(
        ItekoHomework(Date(1569693368000L), "Математика", "Задачи 4 и 5 в учебнике"),
        ItekoHomework(Date(1569693368000L), "Литература", "Выучить отрывок стихотворения наизусть. Стр. 15"),
        ItekoHomework(Date(1569693368000L), "Русский яз.", "Выполнить задание 12 письменно. Стр. 25"),
        ItekoHomework(Date(1569693368000L), "Английский яз.", "Выучить слова. Сделать упр. 15, 16, 19"),
        ItekoHomework(Date(1569693368000L), "Математика", "Задачи 4 и 5 в учебнике"),
        ItekoHomework(Date(1569693368000L), "Литература", "Выучить отрывок стихотворения наизусть. Стр. 15"),
        ItekoHomework(Date(1569693368000L), "Русский яз.", "Выполнить задание 12 письменно. Стр. 25"),
        ItekoHomework(Date(1569693368000L), "Английский яз.", "Выучить слова. Сделать упр. 15, 16, 19"),
        ItekoHomework(Date(1569693368000L), "Математика", "Задачи 4 и 5 в учебнике"),
        ItekoHomework(Date(1569693368000L), "Литература", "Выучить отрывок стихотворения наизусть. Стр. 15"),
        ItekoHomework(Date(1569693368000L), "Русский яз.", "Выполнить задание 12 письменно. Стр. 25"),
        ItekoHomework(Date(1569693368000L), "Английский яз.", "Выучить слова. Сделать упр. 15, 16, 19"),
        ItekoHomework(Date(1569693368000L), "Математика", "Задачи 4 и 5 в учебнике"),
        ItekoHomework(Date(1569693368000L), "Литература", "Выучить отрывок стихотворения наизусть. Стр. 15"),
        ItekoHomework(Date(1569693368000L), "Русский яз.", "Выполнить задание 12 письменно. Стр. 25"),
        ItekoHomework(Date(1569693368000L), "Английский яз.", "Выучить слова. Сделать упр. 15, 16, 19"),
        ItekoHomework(Date(1569693368000L), "Математика", "Задачи 4 и 5 в учебнике"),
        ItekoHomework(Date(1569693368000L), "Литература", "Выучить отрывок стихотворения наизусть. Стр. 15"),
        ItekoHomework(Date(1569693368000L), "Русский яз.", "Выполнить задание 12 письменно. Стр. 25"),
        ItekoHomework(Date(1569693368000L), "Английский яз.", "Выучить слова. Сделать упр. 15, 16, 19")
    )
    /**
     * Runs after every date change and reads the shared calendar as its only input. The labels are
     * refreshed first, then the list contents, then the visibility of the list and the empty-state
     * view.
     */
    private fun getHomework() {
        requireView().moskv_homework_calendar_selector_weekday.text =
            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        requireView().moskv_homework_calendar_selector_date.text =
            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)
        // The guard checks both day and year through compareToSelectedDate, but the filter below
        // compares only DAY_OF_YEAR. All twenty sample entries share one timestamp, so a given day
        // shows either all twenty or none.
        if (homeworkExamples.any { compareToSelectedDate(it.date) }) {
            (requireView().moskv_homework_list.adapter as MoskvHomeworkAdapter).homework = homeworkExamples.filter {
                val itHomeworkDate = Calendar.getInstance()
                itHomeworkDate.time = it.date
                itHomeworkDate[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]
            }.toMutableList()
            // The adapter is told its data changed, because the list object was replaced rather
            // than edited in place.
            requireView().moskv_homework_list.adapter!!.notifyDataSetChanged()
        } else {
            (requireView().moskv_homework_list.adapter as MoskvHomeworkAdapter).homework = mutableListOf()
            requireView().moskv_homework_list.adapter!!.notifyDataSetChanged()
        }
        // Decides visibility from the list that was just assigned, so an empty result shows
        // moskv_homework_list_empty and hides the RecyclerView.
        if ((requireView().moskv_homework_list.adapter as MoskvHomeworkAdapter).homework.isEmpty()) {
                requireView().moskv_homework_list_empty.visibility = View.VISIBLE
                requireView().moskv_homework_list.visibility = View.GONE
            } else {
                requireView().moskv_homework_list_empty.visibility = View.GONE
                requireView().moskv_homework_list.visibility = View.VISIBLE
            }
    }
    /**
     * Converts the date through a Calendar in the default time zone and matches it to the selected
     * day by day-of-year and year. For example, 5 March 2020 against a selected 5 March 2021
     * returns false, because the years differ.
     */
    private fun compareToSelectedDate(value: Date): Boolean {
        val compared = Calendar.getInstance()
        compared.time = value
        return compared[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR] &&
                compared[Calendar.YEAR] == calendar[Calendar.YEAR]
    }
}
