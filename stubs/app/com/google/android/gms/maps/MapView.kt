// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// a plain view in the map's land colour that owns one GoogleMap and hands it over as the real one does.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The one map of this view; it keeps in memory what the app draws on it. */
    private val map = GoogleMap(context)

    init {
        setBackgroundColor(0xFFE5E3DF.toInt())
    }

    /**
     * Empty here; the real MapView needs these forwarded to draw the map.
     */
    fun onCreate(savedInstanceState: Bundle?) {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    /** Hands the map to the callback later on the main thread, never inside this call. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
