/*
 * Describes one child record: name parts, a contract id, a group name and a list of ItekoCardInfo
 * entries, with JSON keys fixed by @SerializedName, including firsName as written.
 */
package ru.obbevan.geoplaner.net.entity

import com.google.gson.annotations.SerializedName

data class ItekoChild(
    @SerializedName("firsName")
    val firsName: String,
    @SerializedName("secondName")
    val secondName: String,
    @SerializedName("surName")
    val surName: String,
    @SerializedName("contractID")
    val contractID: Long,
    @SerializedName("groupName")
    val groupName: String,
    @SerializedName("cardInfo")
    val cardInfo: List<ItekoCardInfo>
)
