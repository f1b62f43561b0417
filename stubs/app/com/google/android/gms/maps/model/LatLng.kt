// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// only the members the app uses.
package com.google.android.gms.maps.model

/**
 * Unlike the real LatLng, latitude is not clamped and longitude is not wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double)
