// Part of the stand-in for Google Maps (com.google.android.gms.maps): the camera moves the app makes.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

object CameraUpdateFactory {

    /** Keeps the zoom. */
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** Centre of the bounds, at the zoom whose visible span (360 / 2^zoom degrees) holds them; at most 21. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate {
        // Ignores padding, which Google Maps applies as an inset.
        val span = max(bounds.northeast.latitude - bounds.southwest.latitude,
            bounds.northeast.longitude - bounds.southwest.longitude)
        val zoom = if (span <= 0.0) 21f else min(21.0, ln(360.0 / span) / ln(2.0)).toFloat()
        CameraPosition(bounds.center, zoom)
    }
}
