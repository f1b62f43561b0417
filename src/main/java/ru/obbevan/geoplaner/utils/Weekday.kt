/*
 * Pairs each weekday with its java.util.Calendar day constant and a Russian display name.
 */
package ru.obbevan.geoplaner.utils

import java.util.Calendar

enum class Weekday(val number: Int, val displayName: String) {
    MONDAY(Calendar.MONDAY, "Понедельник"),
    TUESDAY(Calendar.TUESDAY, "Вторник"),
    WEDNESDAY(Calendar.WEDNESDAY, "Среда"),
    THURSDAY(Calendar.THURSDAY, "Четверг"),
    FRIDAY(Calendar.FRIDAY, "Пятница"),
    SATURDAY(Calendar.SATURDAY, "Суббота"),
    SUNDAY(Calendar.SUNDAY, "Воскресенье");

    companion object {

        /**
         * Linear search by Calendar constant; the !! throws NullPointerException for any value
         * with no matching entry.
         */
        fun getByInt(int: Int) = values().find { it.number == int }!!

    }
}
