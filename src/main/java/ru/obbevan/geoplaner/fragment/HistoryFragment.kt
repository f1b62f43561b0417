/*
 * Shows one tracker's recorded positions for a single calendar day on a map, as dot markers joined
 * by line segments. onActivityCreated fetches the user profile first if it lacks trackers, and
 * only then asks the MapView for its map. The map callback initMap styles the map and then starts
 * the first history load. Each load, whether from the date picker, initMap or updateData, queries
 * the API for the selected day on the IO dispatcher. drawHistory then replaces the markers and
 * lines held in historyMarkers and historyLines and fits the camera to them. googleMap is assigned
 * only in initMap, so every drawing path needs the map to be ready first.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.TrackerLocationDTO
import ru.obbevan.geoplaner.utils.TileProviders
import splitties.toast.toast
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

class HistoryFragment : Fragment() {

    /**
     * These are shared services taken from the Geoplaner application object. They are lazy so that
     * requireActivity is not called before the fragment is attached.
     */
    val apiClient by lazy { (requireActivity().application as Geoplaner).apiClient }

    val userContext by lazy { (requireActivity().application as Geoplaner).userContext }

    val utils by lazy { (requireActivity().application as Geoplaner).utils }

    val sharedPreferences by lazy { (requireActivity().application as Geoplaner).sharedPreferences }

    val log = AnkoLogger<HistoryFragment>()

    /**
     * Reading this before initMap runs throws UninitializedPropertyAccessException.
     */
    lateinit var googleMap: GoogleMap

    /**
     * Holds the last successfully fetched day and stays null until the first load completes.
     */
    var historyLocations: List<TrackerLocationDTO>? = null

    /**
     * Only its year, month and day are used, because loadHistoryLocations builds its own from and
     * till times. It starts as today.
     */
    var selectedDay: Calendar = Calendar.getInstance()

    /**
     * A single dialog is created on first use and reused for every load.
     */
    val loadingDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    /**
     * Markers are kept here so clearHistoryMarkers can remove them from the map before a redraw.
     */
    val historyMarkers = ArrayList<Marker>()

    val historyLines = ArrayList<Polyline>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MapView needs lifecycle forwarding: onCreate is called here, onResume in initMap and
        // onDestroy in onDestroyView.
        requireView().findViewById<MapView>(R.id.history_map_view).onCreate(savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.history_date_layout).setOnClickListener {
            // The picker opens on the current selectedDay; its month is zero-based like
            // Calendar's, so it is passed straight through.
            DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, year, month, day ->
                selectedDay.set(Calendar.YEAR, year)
                selectedDay.set(Calendar.MONTH, month)
                selectedDay.set(Calendar.DAY_OF_MONTH, day)
                // For day 5 and month index 2, the label reads "05", then the Russian month name
                // at index 2, then the year.
                requireView().findViewById<TextView>(R.id.history_date).text =
                        "${String.format("%02d", selectedDay.get(Calendar.DAY_OF_MONTH))} ${
                            DateFormatSymbols.getInstance(Locale("ru")).months[selectedDay.get(Calendar.MONTH)]} " +
                                "${selectedDay.get(Calendar.YEAR)}"
                // A reload happens on every pick, even when the same day is chosen again.
                loadHistoryLocations()
            }, selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH),
                    selectedDay.get(Calendar.DAY_OF_MONTH)).show(requireActivity().fragmentManager,
                "Datepickerdialog")
        }
        requireView().findViewById<TextView>(R.id.history_date).text =
                "${String.format("%02d", selectedDay.get(Calendar.DAY_OF_MONTH))} " +
                        "${DateFormatSymbols.getInstance(Locale("ru")).months[selectedDay.get(Calendar.MONTH)]} " +
                        "${selectedDay.get(Calendar.YEAR)}"
        requireView().findViewById<ImageView>(R.id.history_tracker_selector).setOnClickListener {
            (requireActivity() as MapActivity).openDrawer()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The profile is fetched only when trackers is null, and the fetched profile
                // replaces the whole userProfile.
                if (userContext.userProfile.trackers == null)
                    userContext.userProfile = withContext(Dispatchers.IO) {
                        apiClient.getProfile(userContext.sessionId)
                    }
                // The map is requested only after the profile is known, because initMap reads
                // selectedTracker through loadHistoryLocations and drawTrackerIcon. A screen the
                // user has already left has no view to ask.
                view?.findViewById<MapView>(R.id.history_map_view)?.getMapAsync(this@HistoryFragment::initMap)
            } catch (e: Exception) {
                // On failure the map is never requested, so no history is drawn for this view.
                log.error(e.message)
                toast("Ошибка при обновлении данных." +
                        " Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            }
        }
    }

    override fun onDestroyView() {
        requireView().findViewById<MapView>(R.id.history_map_view).onDestroy()
        super.onDestroyView()
    }

    fun initMap(map: GoogleMap) {
        this.googleMap = map
        // The MapView is resumed only here, once the map is ready, not in the fragment's own
        // onResume.
        requireView().findViewById<MapView>(R.id.history_map_view).onResume()
        this.googleMap.uiSettings.isMapToolbarEnabled = false
        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_geoplaner))
        setTiles()
        // History dots are hidden when zoomed out and shown again when zoomed in
        map.setOnCameraMoveListener {
            val zoom = map.cameraPosition.zoom
            if (zoom < 15f) historyMarkers.forEach { it.alpha = 0f }
            if (zoom > 15f) historyMarkers.forEach { it.alpha = 1f }
        }
        loadHistoryLocations()
        drawTrackerIcon()
    }

    fun setTiles() {
        // A missing or unknown value leaves the Google base map unchanged, just like "default".
        when (sharedPreferences.getString("map_type", "default")) {
            "default" -> {}
            "osm" -> {
                // MAP_TYPE_NONE removes the base map so only the overlay shows. Its zIndex of 0.5
                // keeps it under the markers and lines at 1.0.
                googleMap.mapType = GoogleMap.MAP_TYPE_NONE
                googleMap.addTileOverlay(TileOverlayOptions()
                        .tileProvider(TileProviders.OSM_TILES.provider).zIndex(0.5f))
            }
            "2gis" -> {
                googleMap.mapType = GoogleMap.MAP_TYPE_NONE
                googleMap.addTileOverlay(TileOverlayOptions()
                        .tileProvider(TileProviders.DOUBLEGIS_TILES.provider).zIndex(0.5f))
            }
        }
    }

    private fun loadHistoryLocations() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // With no tracker selected, the no-data message is shown and the dialog is never
                // opened.
                if (userContext.userProfile.selectedTracker == null) {
                    toast("За выбранный Вами период данные отсутствуют")
                    return@launch
                }
                loadingDialog.show()
                // Whole selected day, from 00:00 till 23:59
                val from = Calendar.getInstance()
                from.set(selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH),
                    selectedDay.get(Calendar.DAY_OF_MONTH), 0, 0)
                val till = Calendar.getInstance()
                till.set(selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH),
                    selectedDay.get(Calendar.DAY_OF_MONTH), 23, 59)
                historyLocations = withContext(Dispatchers.IO) {
                    apiClient.getHistoryLocations(userContext.sessionId, userContext.userProfile.selectedTracker!!
                        .trackerId, from.timeInMillis.toString(), till.timeInMillis.toString())
                }
                // Drawing runs on the main dispatcher after withContext returns.
                drawHistory(historyLocations!!)
                loadingDialog.dismiss()
            } catch (e: Exception) {
                // The dialog is dismissed on this path too, so it never stays open after a
                // failure.
                loadingDialog.dismiss()
                e.printStackTrace()
                log.error(e.message)
                toast("Ошибка при обновлении данных." +
                        " Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            }
        }
    }

    /**
     * Each location gets one marker, and each pair of neighbours in list order gets one segment.
     * Three locations give three markers and two segments.
     */
    fun drawHistory(locations: List<TrackerLocationDTO>) {
        clearHistoryMarkers()
        if (locations.isNotEmpty()) {
            for (index in 0..(locations.size - 1)) {
                val latLng = LatLng(locations[index].gpsLatitude, locations[index].gpsLongitude)

                // The snippet shows gpsTime formatted in the profile's time zone.
                historyMarkers.add(googleMap.addMarker(MarkerOptions().title(userContext.userProfile.selectedTracker!!.name)
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(utils.drawHistoryDot()))
                        .snippet(utils.msToDateTime(locations[index].gpsTime!!,
                            userContext.userProfile.timeZone))
                        .zIndex(1.0f)
                        .anchor(0.5f, 0.5f)))
                if (index > 0)
                    historyLines.add(googleMap.addPolyline(PolylineOptions()
                            .add(LatLng(locations[index - 1].gpsLatitude, locations[index - 1].gpsLongitude))
                            .add(latLng)
                            .color(requireActivity().resources.getColor(R.color.history_path))
                            .zIndex(1.0f)))
            }

            // The bounds cover every marker just drawn, with 5 pixels of padding.
            val bounds = LatLngBounds.Builder()
            for (marker in historyMarkers) {
                bounds.include(marker.position)
            }
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 5))
        } else {
            toast("За выбранный Вами период данные отсутствуют")
        }
    }

    private fun clearHistoryMarkers() {
        // Each item is removed from the map before the lists are emptied; clearing only the lists
        // would leave them on screen.
        for (marker in historyMarkers) marker.remove()
        for (l in historyLines) l.remove()
        historyMarkers.clear()
        historyLines.clear()
    }

    private fun drawTrackerIcon() {
        // When no tracker is selected, the previous icon stays as it is.
        if (userContext.userProfile.selectedTracker != null) {
            requireView().findViewById<ImageView>(R.id.history_tracker_selector)
                .setImageDrawable(utils.generateTrackerIcon(requireActivity(),
                    userContext.userProfile.selectedTracker!!))
        }
    }

    fun updateData() {
        // Clearing first makes the old day vanish even when loadHistoryLocations returns early for
        // lack of a tracker.
        clearHistoryMarkers()
        loadHistoryLocations()
        drawTrackerIcon()
    }

    fun zoomOnGeoIPLocation() {
        // The camera moves to the API's geo-IP position at zoom 10. If the map is not ready yet,
        // the lateinit exception falls into the catch below.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val latLng = withContext(Dispatchers.IO) { apiClient.geoIpLatLng() }
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10.0f))
            } catch (e: Exception) {
                // The error goes to Crashlytics as well as the local logger.
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                toast("Ошибка при определении локации.")
            }
        }
    }
}
