// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// an image for a marker or overlay; nothing is kept, as nothing is drawn.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor()

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor()

    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor()
}
