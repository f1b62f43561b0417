/*
 * Shows a year-by-year list of school marks, taken from the fixed in-memory marksExample list.
 * onViewCreated installs an empty MoskvMarksAdapter and the two arrow listeners, then calls
 * getMarks. getMarks reads the shared calendar field, filters the samples to that year, hands the
 * result to the adapter, and switches between the list layout and the empty-state text. The arrow
 * buttons only move calendar by one year and call getMarks again, so calendar is the one piece of
 * state that drives what is shown.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.AnkoLogger
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.MoskvMarksAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ItekoMarks
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils
import java.util.Calendar
import java.util.Date

class MoskvMarksFragment : Fragment() {
    val log: AnkoLogger = AnkoLogger(this::class.java)

    /**
     * This and the next two fields are fetched from the Geoplaner application on first access;
     * requireActivity throws if the fragment is not attached at that moment.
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
     * Holds the selected year. It is created at the current time when the fragment is constructed,
     * and afterwards only its YEAR field is read or changed.
     */
    val calendar: Calendar = Calendar.getInstance()

    var tracker: ProfileTrackerDTO? = null


    /**
     * Sample rows are six subjects repeated six times, 36 in all, and every row has the same
     * timestamp. So any selected year shows either all 36 rows or none.
     */
    val marksExample = mutableListOf<ItekoMarks>(
        ItekoMarks(Date(1548375000000), "Математика","4","3","4","4","4"),
        ItekoMarks(Date(1548375000000), "Русский яз.","4","5","4","4","4"),
        ItekoMarks(Date(1548375000000), "Английский яз.","5","4","5","4","5"),
        ItekoMarks(Date(1548375000000), "Музыка","4","4","4","5","4"),
        ItekoMarks(Date(1548375000000), "Физкультура","-","-","-","-","-"),
        ItekoMarks(Date(1548375000000), "Труд","4","5","4","5","4"),
        ItekoMarks(Date(1548375000000), "Математика","4","3","4","4","4"),
        ItekoMarks(Date(1548375000000), "Русский яз.","4","5","4","4","4"),
        ItekoMarks(Date(1548375000000), "Английский яз.","5","4","5","4","5"),
        ItekoMarks(Date(1548375000000), "Музыка","4","4","4","5","4"),
        ItekoMarks(Date(1548375000000), "Физкультура","-","-","-","-","-"),
        ItekoMarks(Date(1548375000000), "Труд","4","5","4","5","4"),
        ItekoMarks(Date(1548375000000), "Математика","4","3","4","4","4"),
        ItekoMarks(Date(1548375000000), "Русский яз.","4","5","4","4","4"),
        ItekoMarks(Date(1548375000000), "Английский яз.","5","4","5","4","5"),
        ItekoMarks(Date(1548375000000), "Музыка","4","4","4","5","4"),
        ItekoMarks(Date(1548375000000), "Физкультура","-","-","-","-","-"),
        ItekoMarks(Date(1548375000000), "Труд","4","5","4","5","4"),
        ItekoMarks(Date(1548375000000), "Математика","4","3","4","4","4"),
        ItekoMarks(Date(1548375000000), "Русский яз.","4","5","4","4","4"),
        ItekoMarks(Date(1548375000000), "Английский яз.","5","4","5","4","5"),
        ItekoMarks(Date(1548375000000), "Музыка","4","4","4","5","4"),
        ItekoMarks(Date(1548375000000), "Физкультура","-","-","-","-","-"),
        ItekoMarks(Date(1548375000000), "Труд","4","5","4","5","4"),
        ItekoMarks(Date(1548375000000), "Математика","4","3","4","4","4"),
        ItekoMarks(Date(1548375000000), "Русский яз.","4","5","4","4","4"),
        ItekoMarks(Date(1548375000000), "Английский яз.","5","4","5","4","5"),
        ItekoMarks(Date(1548375000000), "Музыка","4","4","4","5","4"),
        ItekoMarks(Date(1548375000000), "Физкультура","-","-","-","-","-"),
        ItekoMarks(Date(1548375000000), "Труд","4","5","4","5","4"),
        ItekoMarks(Date(1548375000000), "Математика","4","3","4","4","4"),
        ItekoMarks(Date(1548375000000), "Русский яз.","4","5","4","4","4"),
        ItekoMarks(Date(1548375000000), "Английский яз.","5","4","5","4","5"),
        ItekoMarks(Date(1548375000000), "Музыка","4","4","4","5","4"),
        ItekoMarks(Date(1548375000000), "Физкультура","-","-","-","-","-"),
        ItekoMarks(Date(1548375000000), "Труд","4","5","4","5","4")
    )

    /**
     * Inflates without attaching to container, since the fragment manager adds the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_moskv_marks, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must be set before getMarks runs, because getMarks casts the current adapter
        // to MoskvMarksAdapter and would throw on null.
        requireView().findViewById<RecyclerView>(R.id.moskv_marks_list).adapter = MoskvMarksAdapter(mutableListOf())
        // Added once here; adding it in getMarks would stack another divider on every year change.
        requireView().findViewById<RecyclerView>(R.id.moskv_marks_list).addItemDecoration(DividerItemDecoration(context, R.drawable.recycler_items_divider))

        // MOVE TO SELECTION DATE THROUGH ARROW BUTTONS
        requireView().findViewById<ImageView>(R.id.moskv_marks_calendar_previous).setOnClickListener {
            // Steps back one calendar year, and getMarks then redraws both the label and the list.
            calendar.add(Calendar.YEAR, -1)
            getMarks()
        }

        // MOVE TO SELECTION DATE THROUGH ARROW BUTTONS
        requireView().findViewById<ImageView>(R.id.moskv_marks_calendar_next).setOnClickListener {
            calendar.add(Calendar.YEAR, 1)
            getMarks()
        }


        // Initial fill for the year the calendar was created in.
        getMarks()
    }

    private fun getMarks() {

        // The label spans the previous and the selected years, so year Y shows "(Y-1)-Y", while
        // the filter below matches only year Y itself.
        requireView().findViewById<TextView>(R.id.moskv_marks_calendar_selector_date).text =
        "${calendar.get(Calendar.YEAR) - 1}-${calendar.get(Calendar.YEAR)}"



        // The any check and the filter use the same predicate, so the first branch always yields a
        // non-empty list and the second an empty one.
        if(marksExample.any { compareToSelectedDate(it.date) }) {
            (requireView().findViewById<RecyclerView>(R.id.moskv_marks_list).adapter as MoskvMarksAdapter).apply {
                marks =
                    marksExample.filter {
                        compareToSelectedDate(it.date)
                    }.toMutableList()
                // The list was replaced as a whole, so the whole data set is reported as changed
                // rather than individual rows.
                requireView().findViewById<RecyclerView>(R.id.moskv_marks_list).adapter!!.notifyDataSetChanged()
            }
        } else {
            (requireView().findViewById<RecyclerView>(R.id.moskv_marks_list).adapter as MoskvMarksAdapter).apply {
                marks = mutableListOf()
                requireView().findViewById<RecyclerView>(R.id.moskv_marks_list).adapter!!.notifyDataSetChanged()
            }
        }

        // Visibility is decided from the adapter's list after the update, so the empty text shows
        // exactly when no sample matches the year.
        if((requireView().findViewById<RecyclerView>(R.id.moskv_marks_list).adapter as MoskvMarksAdapter).marks.isEmpty()){
            requireView().findViewById<TextView>(R.id.moskv_marks_list_empty).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.moskv_marks_list_layout).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.moskv_marks_list_empty).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.moskv_marks_list_layout).visibility = View.VISIBLE
        }
    }

    // CALENDAR COMPARATOR
    private fun compareToSelectedDate(date: Date): Boolean {
        // A fresh Calendar per call leaves the shared calendar field untouched. Only the year is
        // compared, so the month and day of a mark are ignored.
        val dateCal = Calendar.getInstance()
        dateCal.time = date
        return dateCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
    }
}
