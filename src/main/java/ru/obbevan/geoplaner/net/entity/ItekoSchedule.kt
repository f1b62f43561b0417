package ru.obbevan.geoplaner.net.entity

import java.util.Date

/**
 * Data class; names, pair time and room number are plain strings, so no parsing happens here.
 */
data class ItekoSchedule(
    val date: Date,
    val name: String,
    val official_name: String,
    val pair_time: String,
    val room_number: String
)
