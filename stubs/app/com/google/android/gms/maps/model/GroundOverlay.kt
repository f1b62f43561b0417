// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// ground overlay options and the image they lay on the map; the options are not kept.
package com.google.android.gms.maps.model

class GroundOverlayOptions {
    /** width in metres */
    fun position(latLng: LatLng, width: Float) = this
    fun image(descriptor: BitmapDescriptor) = this
    fun bearing(degrees: Float) = this
    fun anchor(u: Float, v: Float) = this
    fun zIndex(z: Float) = this
}

/**
 * Keeps nothing of its options; remove only drops it from the owner list.
 */
class GroundOverlay internal constructor(private val owner: MutableList<GroundOverlay>) {
    fun remove() {
        owner.remove(this)
    }
}
