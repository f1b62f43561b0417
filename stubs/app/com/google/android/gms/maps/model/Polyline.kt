// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// line options and the line they put on the map.
package com.google.android.gms.maps.model

class PolylineOptions {
    val points = mutableListOf<LatLng>()

    fun add(point: LatLng) = apply { points.add(point) }
    /**
     * Colour and z-index are ignored.
     */
    fun color(argb: Int) = this
    fun zIndex(z: Float) = this
}

class Polyline internal constructor(options: PolylineOptions, private val owner: MutableList<Polyline>) {
    val points: List<LatLng> = options.points.toList()

    fun remove() {
        owner.remove(this)
    }
}
