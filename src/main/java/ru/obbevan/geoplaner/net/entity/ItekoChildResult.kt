/*
 * Gson fills the "result" and "items" JSON fields of a response into these two properties.
 */
package ru.obbevan.geoplaner.net.entity

import com.google.gson.annotations.SerializedName

data class ItekoChildResult(
    @SerializedName("result")
    val result: ItekoChildHTTPResult,
    @SerializedName("items")
    val items: List<ItekoChild>
)
