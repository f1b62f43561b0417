// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// ground overlay options and the image they lay on the map.
package com.google.android.gms.maps.model

class GroundOverlayOptions {
    var location: LatLng? = null; private set
    var width: Float = 0f; private set
    var image: BitmapDescriptor? = null; private set
    var bearing: Float = 0f; private set
    var anchorU: Float = 0.5f; private set
    var anchorV: Float = 0.5f; private set
    var zIndex: Float = 0f; private set

    /** width in metres */
    fun position(latLng: LatLng, width: Float) = apply { location = latLng; this.width = width }
    fun image(descriptor: BitmapDescriptor) = apply { image = descriptor }
    fun bearing(degrees: Float) = apply { bearing = degrees }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class GroundOverlay internal constructor(options: GroundOverlayOptions, private val owner: MutableList<GroundOverlay>) {
    val position: LatLng = options.location ?: throw IllegalArgumentException("no position")
    val width = options.width
    val image = options.image
    val bearing = options.bearing
    val zIndex = options.zIndex

    fun remove() {
        owner.remove(this)
    }
}
