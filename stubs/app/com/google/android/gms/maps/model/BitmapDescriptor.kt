// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// an image for a marker or overlay, kept as given (a bitmap or a drawable resource id).
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image, 0)

    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(null, resourceId)
}
