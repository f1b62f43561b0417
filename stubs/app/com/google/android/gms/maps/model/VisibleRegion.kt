// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// the part of the map in view.
package com.google.android.gms.maps.model

class VisibleRegion(val latLngBounds: LatLngBounds)
