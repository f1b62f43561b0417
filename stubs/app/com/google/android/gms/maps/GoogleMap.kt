// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// the map keeps in memory what is drawn on it (markers, lines, circles, overlays, camera) so that it
// can be read back; nothing is drawn and no tile is fetched.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions

class GoogleMap internal constructor(private val context: Context) {

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    var mapType: Int = MAP_TYPE_NORMAL

    /** As the real map: switching it on without a location permission throws SecurityException. */
    var isMyLocationEnabled: Boolean = false
        set(value) {
            if (value && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            field = value
        }

    val uiSettings = UiSettings()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    private var onCameraMoveListener: OnCameraMoveListener? = null

    /** What is on the map now; a removed item leaves its list. */
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    val circles = mutableListOf<Circle>()
    val groundOverlays = mutableListOf<GroundOverlay>()
    val tileOverlays = mutableListOf<TileOverlay>()

    val projection: Projection get() = Projection(cameraPosition)

    /**
     * Does nothing here, whereas Google Maps offsets its controls and camera centre by the
     * padding.
     */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {}

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        onCameraMoveListener?.onCameraMove()
    }

    /** No animation: the camera is where it ends at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /**
     * Always true in this stub, whereas Google Maps returns false when the style cannot be parsed.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean = true

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        onCameraMoveListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options, markers).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options, polylines).also { polylines.add(it) }

    fun addCircle(options: CircleOptions): Circle = Circle(options, circles).also { circles.add(it) }

    fun addGroundOverlay(options: GroundOverlayOptions): GroundOverlay =
        GroundOverlay(groundOverlays).also { groundOverlays.add(it) }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay =
        TileOverlay(options, tileOverlays).also { tileOverlays.add(it) }

    private fun hasPermission(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
