// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// circle options and the circle they put on the map.
package com.google.android.gms.maps.model

class CircleOptions {
    var center: LatLng? = null; private set
    var radius: Double = 0.0; private set
    var fillColor: Int = 0; private set
    var strokeColor: Int = 0xFF000000.toInt(); private set
    var zIndex: Float = 0f; private set

    fun center(latLng: LatLng) = apply { center = latLng }
    fun radius(metres: Double) = apply { radius = metres }
    fun fillColor(argb: Int) = apply { fillColor = argb }
    fun strokeColor(argb: Int) = apply { strokeColor = argb }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class Circle internal constructor(options: CircleOptions, private val owner: MutableList<Circle>) {
    val center: LatLng = options.center ?: throw IllegalArgumentException("no center")
    val radius = options.radius
    val fillColor = options.fillColor
    val strokeColor = options.strokeColor
    val zIndex = options.zIndex

    fun remove() {
        owner.remove(this)
    }
}
