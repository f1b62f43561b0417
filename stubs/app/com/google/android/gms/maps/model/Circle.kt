// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// circle options and the circle they put on the map.
package com.google.android.gms.maps.model

class CircleOptions {
    var center: LatLng? = null; private set
    var radius: Double = 0.0; private set

    fun center(latLng: LatLng) = apply { center = latLng }
    fun radius(metres: Double) = apply { radius = metres }
    /**
     * Colours and z-index are ignored here.
     */
    fun fillColor(argb: Int) = this
    fun strokeColor(argb: Int) = this
    fun zIndex(z: Float) = this
}

class Circle internal constructor(options: CircleOptions, private val owner: MutableList<Circle>) {
    val center: LatLng = options.center ?: throw IllegalArgumentException("no center")
    val radius = options.radius

    fun remove() {
        owner.remove(this)
    }
}
