// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// line options and the line they put on the map.
package com.google.android.gms.maps.model

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color: Int = 0xFF000000.toInt(); private set
    var zIndex: Float = 0f; private set

    fun add(point: LatLng) = apply { points.add(point) }
    fun color(argb: Int) = apply { color = argb }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class Polyline internal constructor(options: PolylineOptions, private val owner: MutableList<Polyline>) {
    val points: List<LatLng> = options.points.toList()
    val color = options.color
    val zIndex = options.zIndex

    fun remove() {
        owner.remove(this)
    }
}
