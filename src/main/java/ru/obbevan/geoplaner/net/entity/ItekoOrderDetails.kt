/*
 * One order line: a good's name, an integer quantity and a Long rPrice.
 */
package ru.obbevan.geoplaner.net.entity

data class ItekoOrderDetails(
    val goodName: String,
    val qty: Int,
    val rPrice: Long
)
