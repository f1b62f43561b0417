// Part of the stand-in for Google Maps (com.google.android.gms.maps): the callback of MapView.getMapAsync.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
