/*
 * Guides the user through choosing a three-day lesson schedule by chaining dialogs. One dialog
 * picks a weekday pattern, then one time picker per day opens only after the previous choice. Each
 * answer writes into the fragment's shared sendDates slots 0 to 2 and builds up the
 * lesson_three_day text. The confirm button replaces the delete button only once the third time is
 * picked.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.LessonFragment.ThreeDayWeekVariants
import ru.obbevan.geoplaner.net.entity.SendLessonTime
import ru.obbevan.geoplaner.utils.Weekday

class WeekVariantsClickListener(private val fragment: LessonFragment) : View.OnClickListener {

    override fun onClick(view: View) {

        val title         = "Выберите дни недели"
        // The list order follows ThreeDayWeekVariants.values(), so the chosen index i maps
        // straight back to its variant.
        val variants      = ThreeDayWeekVariants.values().map { it.desc }

        fragment.requireActivity().selector(title, variants) { _, i ->
        val dayOfWeeks = ThreeDayWeekVariants.values()[i].weekdays
        // Fresh SendLessonTime objects replace slots 0 to 2, dropping any earlier times, and the
        // pattern must supply at least three weekdays.
        for (i in 0..2) {
            fragment.sendDates[i] = SendLessonTime()
            fragment.sendDates[i]!!.dayOfWeek = dayOfWeeks[i].number
        }

        val title         = "Выберите время для первого дня"
        val variants      = fragment.hoursList

        fragment.requireActivity().selector(title, variants) { _, i2 ->
            fragment.sendDates[0]!!.hourOfDay = i2 / 2 + 6
            fragment.sendDates[0]!!.minuteOfDay = if (i2 % 2 == 0) 0 else 30

            val view = fragment.view!!.findViewById<TextView>(R.id.lesson_three_day)

            // The first day overwrites the label so that a repeated run starts clean; the later
            // days append to it.
            view.text =
                Weekday.getByInt(fragment.sendDates[0]!!.dayOfWeek).displayName + " в " + fragment.hoursList[i2] + ", "
            val title = "Выберите время для второго дня"
            val variants = fragment.hoursList

            fragment.requireActivity().selector(title, variants) { _, i2 ->
                fragment.sendDates[1]!!.hourOfDay = i2 / 2 + 6
                fragment.sendDates[1]!!.minuteOfDay = if (i2 % 2 == 0) 0 else 30

                val view = fragment.view!!.findViewById<TextView>(R.id.lesson_three_day)

                view.text = view.text.toString() +
                        Weekday.getByInt(fragment.sendDates[1]!!.dayOfWeek).displayName + " в " + fragment.hoursList[i2] + ", "
                val title = "Выберите время для третьего дня"
                val variants = fragment.hoursList

                fragment.requireActivity().selector(title, variants) { _, i3 ->
                    fragment.sendDates[2]!!.hourOfDay = i3 / 2 + 6
                    fragment.sendDates[2]!!.minuteOfDay = if (i3 % 2 == 0) 0 else 30

                    val view = fragment.view!!.findViewById<TextView>(R.id.lesson_three_day)

                    view.text = view.text.toString() +
                            Weekday.getByInt(fragment.sendDates[2]!!.dayOfWeek).displayName + " в " + fragment.hoursList[i3]

                    fragment.view!!.findViewById<Button>(R.id.lesson_delete).visibility = View.GONE
                    fragment.view!!.findViewById<Button>(R.id.lesson_confirm).visibility = View.VISIBLE
                }
            }
        }
    }
 }
}
