/*
 * Lets the user pick the first repeat day and its time, stored in sendDates[0]. Choosing the day
 * calls updateAvailableWeekdays before the hour dialog opens. Each finished pick ends with
 * checkIfCanBeSaved.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.TextView
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.SendLessonTime
import ru.obbevan.geoplaner.utils.Weekday

/**
 * Вызывает диалог после нажатия на которй можно выбрать первый день повторения. Устанавливает [LessonFragment.sendDates] и [LessonFragment.availableWeekdayList]
 */
class FirstDayClickListener(private val fragment: LessonFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Choosing again starts over: all seven availableWeekdays entries go back to 1, and the
        // second day and its label are cleared.
        if (fragment.sendDates[0] != null) {
            fragment.availableWeekdays = byteArrayOf(1, 1, 1, 1, 1, 1, 1)
            fragment.sendDates[1] = null
            fragment.requireView().findViewById<TextView>(R.id.lesson_second_day).text = "Выбрать"
            fragment.checkIfCanBeSaved()
        }

        fragment.requireActivity().selector(
            "Выберите день недели",
            fragment.availableWeekdayList.map { it.displayName }) { _, i ->
            fragment.sendDates[0] = SendLessonTime()
            // The index maps into availableWeekdayList, not into Weekday.values(), so it matches
            // the filtered list shown.
            fragment.sendDates[0]!!.dayOfWeek = fragment.availableWeekdayList[i].number

            // Gets the index into the list just shown, not the weekday number. It has already run
            // even if the hour dialog is then dismissed.
            fragment.updateAvailableWeekdays(i)

            fragment.requireActivity().selector(
                "Выберите час",
                fragment.hoursList
            ) { _, i ->
                fragment.sendDates[0]!!.hourOfDay = i / 2 + 6
                // Odd hour indexes add 30 minutes, so index 3 gives 7:30.
                fragment.sendDates[0]!!.minuteOfDay = if (i % 2 == 0) 0 else 30

                fragment.requireView().findViewById<TextView>(R.id.lesson_first_day).text =
                    "${Weekday.getByInt(fragment.sendDates[0]!!.dayOfWeek).displayName}" + ", в ${fragment.hoursList[i]}"

                fragment.checkIfCanBeSaved()
            }
        }
    }
}
