/*
 * Mutable, Serializable location record for one tracker reading, whose fields start at null or
 * zero until assigned.
 */
package ru.obbevan.geoplaner.net.entity

import java.io.Serializable

class TrackerLocationDTO : Serializable {
    var id: Long? = null
    var deviceId: Long = 0
    var objectId: Long = 0
    var trackerId: Long = 0
    var gpsLatitude: Double = 0.0
    var gpsLongitude: Double = 0.0
    var gpsTime: Long? = null
    var gpsAltitude: Float = 0f
    var gpsSpeed: Short? = null
    var gpsAzimuth: Short? = null
    var accuracy: Int? = null
    var storeTime: Long? = null
    var batteryCharge: Short? = null
    var dataComeTimestamp: Long? = null
    var distanceToObject: Double = 0.0
    var objectName: String? = null

    /**
     * Builds an instance with every field left at its default.
     */
    constructor()

    /**
     * Sets only the coordinates; identifiers stay 0 and optional fields null.
     */
    constructor(
        gpsLatitude: Double,
        gpsLongitude: Double
    ) {
        this.gpsLatitude = gpsLatitude
        this.gpsLongitude = gpsLongitude
    }

    /**
     * Prints only four fields, so readings differing elsewhere print alike.
     */
    override fun toString(): String {
        return "TrackerLocationDTO [id=$id, dataComeTimestamp=$dataComeTimestamp, gpsLatitude=$gpsLatitude, gpsLongitude=$gpsLongitude]"
    }
}
