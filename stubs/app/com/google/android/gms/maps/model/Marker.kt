// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// marker options and the marker they put on the map.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null; private set
    var title: String? = null; private set

    fun position(latLng: LatLng) = apply { position = latLng }
    /**
     * Only position and title are kept; the rest is dropped.
     */
    fun icon(descriptor: BitmapDescriptor) = this
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = this
    fun zIndex(z: Float) = this
    fun anchor(u: Float, v: Float) = this
}

class Marker internal constructor(options: MarkerOptions, private val owner: MutableList<Marker>) {
    val position: LatLng = options.position ?: throw IllegalArgumentException("no position")
    val title = options.title
    var alpha: Float = 1f

    fun remove() {
        owner.remove(this)
    }
}
