/*
 * Gson fills each field from the JSON key of the same name. orderDate is a Long, and the other
 * three fields are Ints.
 */
package ru.obbevan.geoplaner.net.entity

import com.google.gson.annotations.SerializedName

data class ItekoPurchase(
    @SerializedName("orderDate")
    val orderDate: Long,
    @SerializedName("transactionType")
    val transactionType: Int,
    @SerializedName("transactionSum")
    val transactionSum: Int,
    @SerializedName("idOfTransaction")
    val idOfTransaction: Int
)
