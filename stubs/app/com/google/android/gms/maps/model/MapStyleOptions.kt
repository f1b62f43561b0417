// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// a map style from a raw JSON resource; nothing is kept, as nothing is drawn.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions private constructor() {
    companion object {
        /**
         * The resource is never read, so a missing id does not throw.
         */
        @JvmStatic
        fun loadRawResourceStyle(context: Context?, resourceId: Int) = MapStyleOptions()
    }
}
