/*
 * Passes the GoogleMap to the given fragment's initMap once the Maps SDK reports it ready.
 */
package ru.obbevan.geoplaner.fragment

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

class MapReadyCallback(
    private var fragment: MapNowFragment
) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) = fragment.initMap(map)
}
