/*
 * Describes one card by two Long numbers and three string states; each @SerializedName pins the
 * JSON key, so renaming a property keeps the wire format unchanged.
 */
package ru.obbevan.geoplaner.net.entity

import com.google.gson.annotations.SerializedName

data class ItekoCardInfo(
        @SerializedName("cardPrintedNo")
        val cardPrintedNo: Long,
        @SerializedName("cardNo")
        val cardNo: Long,
        @SerializedName("cardType")
        val cardType: String,
        @SerializedName("state")
        val state: String,
        @SerializedName("lifeState")
        val lifeState: String
)
