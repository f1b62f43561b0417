package ru.obbevan.geoplaner.net.entity

import java.util.Date

/**
 * Data class; timerange and mark are plain strings, so no parsing or validation happens here.
 */
data class ItekoSchedule(
    val date: Date,
    val subject: String,
    val description: String,
    val timerange: String,
    val mark: String
)
