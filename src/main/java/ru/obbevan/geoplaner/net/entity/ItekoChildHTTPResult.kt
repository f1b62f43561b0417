/*
 * Carries a numeric result code and its text description from a JSON response.
 */
package ru.obbevan.geoplaner.net.entity

import com.google.gson.annotations.SerializedName

data class ItekoChildHTTPResult(
    @SerializedName("resultCode")
    val resultCode: Int,
    @SerializedName("description")
    val description: String
)
