/*
 * A dated subject record with four string fields, first to fourth, plus a yearFinal string.
 */
package ru.obbevan.geoplaner.net.entity

import java.util.Date

data class ItekoMarks(
    val date: Date,
    val subject: String,
    val first: String,
    val second: String,
    val third: String,
    val fourth: String,
    val yearFinal: String
)
