/*
 * Fetches a LatLng from the API client on the IO dispatcher and animates the map camera there at
 * zoom 10. Any failure is logged and reported with a short toast.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error

internal suspend fun MapNowFragment.zoomToGeoIpLocation() {
    try {
        val latLng = withContext(Dispatchers.IO) { apiClient.geoIpLatLng() }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10f))
    } catch (e: Exception) {
        e.printStackTrace()
        log.error(e.message)
        Toast.makeText(requireActivity(), "Ошибка при определении локации.", Toast.LENGTH_SHORT).show()
    }
}
