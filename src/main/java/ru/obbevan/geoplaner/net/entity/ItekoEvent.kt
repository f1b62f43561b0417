/*
 * A timestamped record with an integer direction, a card type string and a client string.
 */
package ru.obbevan.geoplaner.net.entity

import java.util.Date

data class ItekoEvent(
    val evtDateTime: Date,
    val direction: Int,
    val cardType: String,
    val client: String
)
