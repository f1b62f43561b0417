/*
 * Immutable purchase record; as a data class, equality and hashing compare every field, the
 * orderDetails list included.
 */
package ru.obbevan.geoplaner.net.entity

import java.util.Date

data class ItekoPurchaseOLD(
    val orderDate: Date,
    val transactionType: String,
    val orderType: String,
    val rSum: Long,
    val socDiscount: Long,
    val trdDiscount: Long,
    val grantSum: Long,
    val sumByCard: Long,
    val sumByCash: Long,
    val orderDetails: List<ItekoOrderDetails>,
    val cardType: String,
    val client: String
)
