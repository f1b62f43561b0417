/*
 * Binds a list of course DTOs to rows inflated from course_item. Each row shows the course name
 * and shows a status label only for activated courses. Taps and banner loading are handed back to
 * the owning CoursesFragment. The adapter keeps no state of its own beyond the list and the
 * fragment passed in.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.CoursesFragment
import ru.obbevan.geoplaner.net.entity.CoursesDTO

class CoursesAdapter(val courses: List<CoursesDTO>,
                     val fragment: CoursesFragment)
    : RecyclerView.Adapter<CoursesAdapter.CourseAvailableViewHolder>() {


    class CourseAvailableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseAvailableViewHolder {
        /**
         * The row is inflated with attachToRoot false because RecyclerView attaches item views
         * itself and would fail on a view that already has a parent.
         */
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.course_item, parent, false)
        return CourseAvailableViewHolder(view)
    }

    override fun onBindViewHolder(holder: CourseAvailableViewHolder, position: Int) {
        holder.apply {
            itemView.apply {
                findViewById<TextView>(R.id.course_item_name).apply {
                    text = courses[position].course
                }

                findViewById<TextView>(R.id.course_item_status).apply {
                    // Both branches assign visibility, so a recycled row never keeps the previous
                    // course's label. GONE also frees the space the label would take.
                    visibility = if (courses[position].isActivate) View.VISIBLE else View.GONE
                }

                findViewById<RelativeLayout>(R.id.course_item_layout).apply {
                    // Binding installs a fresh listener each time, replacing the one a recycled
                    // row carried for another course.
                    setOnClickListener {
                        fragment.toLessons(courses[position])
                    }
                }

                val idCourse = courses[position].idCourse
                // The fragment gets the holder itself, so it can fill in this row's banner for the
                // given course id.
                fragment.getCourseBanner(idCourse, holder)
            }
        }
    }

    override fun getItemCount() = courses.size
}
