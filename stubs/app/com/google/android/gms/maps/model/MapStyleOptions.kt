// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// a map style, read from a raw JSON resource and kept as text.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context?, resourceId: Int): MapStyleOptions =
            MapStyleOptions(requireNotNull(context).resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
