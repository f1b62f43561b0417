/*
 * Does the same as the first-day listener, but for the second repeat day, stored in sendDates[1].
 * Choosing a day calls updateAvailableWeekdays before the hour dialog opens, and a completed pick
 * ends with checkIfCanBeSaved.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.TextView
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.SendLessonTime
import ru.obbevan.geoplaner.utils.Weekday

/**
 * Вызывает диалог после нажатия на которй можно выбрать второй день повторения. Устанавливает [LessonFragment.sendDates] и [LessonFragment.availableWeekdayList]
 */
class SecondDayClickListener(private val fragment: LessonFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Choosing the second day again clears the first day instead: every availableWeekdays
        // entry returns to 1, and the first-day label reads Выбрать.
        if (fragment.sendDates[1] != null) {
            fragment.availableWeekdays = byteArrayOf(1, 1, 1, 1, 1, 1, 1)
            fragment.sendDates[0] = null
            fragment.requireView().findViewById<TextView>(R.id.lesson_first_day).text = "Выбрать"
            fragment.checkIfCanBeSaved()
        }

        fragment.requireActivity().selector(
            "Выберите день недели",
            fragment.availableWeekdayList.map { it.displayName }) { _, i ->
            fragment.sendDates[1] = SendLessonTime()
            // The day comes from availableWeekdayList at the moment of the click, before
            // updateAvailableWeekdays changes it.
            fragment.sendDates[1]!!.dayOfWeek = fragment.availableWeekdayList[i].number

            // Takes the position in the shown list rather than the weekday number. It has already
            // run by the time the hour dialog appears, even if that dialog is cancelled.
            fragment.updateAvailableWeekdays(i)


            fragment.requireActivity().selector(
                "Выберите час",
                fragment.hoursList
            ) { _, i ->
                fragment.sendDates[1]!!.hourOfDay = i / 2 + 6
                // Hour index i gives i / 2 + 6 hours, plus 30 minutes when i is odd, so index 4 is
                // 8:00 and index 9 is 10:30.
                fragment.sendDates[1]!!.minuteOfDay = if (i % 2 == 0) 0 else 30

                fragment.requireView().findViewById<TextView>(R.id.lesson_second_day).text =
                    "${Weekday.getByInt(fragment.sendDates[1]!!.dayOfWeek).displayName}" + ", в ${fragment.hoursList[i]}"

                fragment.checkIfCanBeSaved()
            }
        }
    }
}
