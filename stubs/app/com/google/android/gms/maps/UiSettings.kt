// Part of the stand-in for Google Maps (com.google.android.gms.maps): the map's control switches, recorded.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMapToolbarEnabled: Boolean = true
    var isMyLocationButtonEnabled: Boolean = true
}
