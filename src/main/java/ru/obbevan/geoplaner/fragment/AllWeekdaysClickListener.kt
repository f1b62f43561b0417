/*
 * Lets the user pick a weekday and then a time for a single weekly lesson, stored in sendDates[0].
 * The hour dialog opens only from the weekday callback, so the day is saved first. Picking a time
 * swaps the delete button for the confirm button.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.SendLessonTime
import ru.obbevan.geoplaner.utils.Weekday

/**
 * Вызывает диалог выбора дня недели и часа для одного дня. Устанавливает [LessonFragment.sendDates]
 */
class AllWeekdaysClickListener(private val fragment: LessonFragment) : View.OnClickListener {

    override fun onClick(p0: View?) {
        fragment.requireActivity().selector(
            "Выберите день недели",
            Weekday.values().map { it.displayName }) { _, i ->
            fragment.sendDates[0] = SendLessonTime()
            // The index i counts over Weekday.values() in declaration order, which is the same
            // list the dialog shows.
            fragment.sendDates[0]!!.dayOfWeek = Weekday.values()[i].number

            fragment.requireActivity().selector(
                "Выберите час",
                fragment.hoursList
            ) { _, i ->
                fragment.requireView().findViewById<TextView>(R.id.lesson_one_day).text =
                    "${Weekday.getByInt(fragment.sendDates[0]!!.dayOfWeek).displayName}" + ", в ${fragment.hoursList[i]}"

                // The inner i is the hour-list index: the hour is i / 2 + 6, and odd indexes add
                // 30 minutes, so index 5 gives 8:30.
                fragment.sendDates[0]!!.hourOfDay = i / 2 + 6
                fragment.sendDates[0]!!.minuteOfDay = if (i % 2 == 0) 0 else 30

                fragment.requireView().findViewById<Button>(R.id.lesson_delete).visibility =
                    View.GONE
                fragment.requireView().findViewById<Button>(R.id.lesson_confirm).visibility =
                    View.VISIBLE
            }
        }
    }
}
