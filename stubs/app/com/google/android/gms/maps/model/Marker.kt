// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// marker options and the marker they put on the map.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var zIndex: Float = 0f; private set
    var anchorU: Float = 0.5f; private set
    var anchorV: Float = 1f; private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun icon(descriptor: BitmapDescriptor) = apply { icon = descriptor }
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = apply { snippet = text }
    fun zIndex(z: Float) = apply { zIndex = z }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
}

class Marker internal constructor(options: MarkerOptions, private val owner: MutableList<Marker>) {
    val position: LatLng = options.position ?: throw IllegalArgumentException("no position")
    val icon = options.icon
    val title = options.title
    val snippet = options.snippet
    val zIndex = options.zIndex
    var alpha: Float = 1f

    fun remove() {
        owner.remove(this)
    }
}
