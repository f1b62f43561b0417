/*
 * A dated schedule entry whose subject, description, time range and mark are strings.
 */
package ru.obbevan.geoplaner.net.entity

import java.util.Date

data class ItekoDiary(
    val date: Date,
    val scheduleSubject: String,
    val scheduleDescription: String,
    val scheduleTimerange: String,
    val scheduleMark: String
)
