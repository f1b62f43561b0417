// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// where the camera looks.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
