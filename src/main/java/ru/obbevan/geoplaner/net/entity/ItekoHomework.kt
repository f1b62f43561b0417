/*
 * A dated homework entry that pairs a subject with its description text.
 */
package ru.obbevan.geoplaner.net.entity

import java.util.Date

data class ItekoHomework(
    val date: Date,
    val subject: String,
    val description: String
)
