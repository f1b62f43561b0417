// Stub: stands in for the Kotlin Android Extensions synthetic accessors of layout fragment_moskv_diary
// (kotlinx.android.synthetic.main.fragment_moskv_diary.*). The old compiler plugin that generated them
// does not exist for Kotlin 2, so each view the app uses by its bare id is a Fragment extension
// property calling findViewById on the fragment's view.
package kotlinx.android.synthetic.main.fragment_moskv_diary

import androidx.fragment.app.Fragment
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import android.widget.RelativeLayout
import android.widget.TextView

import ru.obbevan.geoplaner.R

/**
 * requireView throws before onCreateView or after onDestroyView, where the plugin gave null;
 * nothing is cached.
 */
val Fragment.moskv_diary_list: RecyclerView get() = requireView().findViewById<RecyclerView>(R.id.moskv_diary_list)
val Fragment.moskv_diary_calendar_previous: ImageView get() = requireView().findViewById<ImageView>(R.id.moskv_diary_calendar_previous)
val Fragment.moskv_diary_calendar_next: ImageView get() = requireView().findViewById<ImageView>(R.id.moskv_diary_calendar_next)
val Fragment.moskv_diary_calendar_selector_layout: RelativeLayout get() = requireView().findViewById<RelativeLayout>(R.id.moskv_diary_calendar_selector_layout)
val Fragment.moskv_diary_calendar_selector_weekday: TextView get() = requireView().findViewById<TextView>(R.id.moskv_diary_calendar_selector_weekday)
val Fragment.moskv_diary_calendar_selector_date: TextView get() = requireView().findViewById<TextView>(R.id.moskv_diary_calendar_selector_date)
val Fragment.moskv_diary_list_empty: TextView get() = requireView().findViewById<TextView>(R.id.moskv_diary_list_empty)
