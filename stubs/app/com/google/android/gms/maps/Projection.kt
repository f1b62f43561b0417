// Part of the stand-in for Google Maps (com.google.android.gms.maps): the visible region around the
// camera target. It spans 360 / 2^zoom degrees each way, so its centre is the camera target.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.pow

class Projection internal constructor(camera: CameraPosition) {
    val visibleRegion: VisibleRegion

    init {
        // Fixed square that ignores the view's size, unlike the real projection; zoom 2 gives
        // ±45°.
        val half = 180.0 / 2.0.pow(camera.zoom.toDouble())
        val t = camera.target
        visibleRegion = VisibleRegion(
            LatLngBounds(LatLng(t.latitude - half, t.longitude - half), LatLng(t.latitude + half, t.longitude + half))
        )
    }
}
