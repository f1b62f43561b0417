// Stub: stands in for the Kotlin Android Extensions synthetic accessors of layout fragment_moskv_homework
// (kotlinx.android.synthetic.main.fragment_moskv_homework.view.*). The old compiler plugin that generated them
// does not exist for Kotlin 2, so each view the app uses by its bare id is a View extension
// property calling findViewById.
package kotlinx.android.synthetic.main.fragment_moskv_homework.view

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import android.widget.RelativeLayout
import android.widget.TextView

import ru.obbevan.geoplaner.R

/**
 * Throws at once if the view is missing.
 */
val View.moskv_homework_list: RecyclerView get() = findViewById<RecyclerView>(R.id.moskv_homework_list)
val View.moskv_homework_calendar_previous: ImageView get() = findViewById<ImageView>(R.id.moskv_homework_calendar_previous)
val View.moskv_homework_calendar_next: ImageView get() = findViewById<ImageView>(R.id.moskv_homework_calendar_next)
val View.moskv_homework_calendar_selector_layout: RelativeLayout get() = findViewById<RelativeLayout>(R.id.moskv_homework_calendar_selector_layout)
val View.moskv_homework_calendar_selector_weekday: TextView get() = findViewById<TextView>(R.id.moskv_homework_calendar_selector_weekday)
val View.moskv_homework_calendar_selector_date: TextView get() = findViewById<TextView>(R.id.moskv_homework_calendar_selector_date)
val View.moskv_homework_list_empty: TextView get() = findViewById<TextView>(R.id.moskv_homework_list_empty)
