/*
 * Shows tracker positions live on a Google map and lets the user act on the selected tracker.
 * onActivityCreated either loads the profile or starts init. initMap configures the map, applies
 * the tile source and launches initMapProfile. While resumed, a 10-second timer requests each
 * tracker's last location. updateMarkerPosition redraws that tracker's marker and, for the
 * selected tracker only, also redraws the accuracy circle and direction arrow and moves the
 * camera. The markers map, circle, directionMarker, snackbar and firstUpdate carry state from one
 * update to the next, and onPause cancels the timer.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.clans.fab.FloatingActionButton
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.material.snackbar.Snackbar

import java.util.Timer
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.TrackerLocationDTO
import ru.obbevan.geoplaner.utils.TileProviders
import ru.obbevan.geoplaner.utils.Utils

class MapNowFragment : Fragment() {

    // -- Properties -----------------------------------------------------------------------------

    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }

    /**
     * Like apiClient, this is resolved on first access through requireActivity(), so the first
     * read must happen while the fragment is attached; requireActivity throws
     * IllegalStateException otherwise.
     */
    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }

    val utils: Utils by lazy {
        Utils
    }

    /**
     * Read only by setTiles, which picks the map tile source from its "map_type" entry.
     */
    val sharedPreferences: SharedPreferences by lazy {
        (requireActivity().application as Geoplaner).sharedPreferences
    }


    /**
     * Timer period in milliseconds for initMarkers: 10000 ms means every tracker is polled every
     * 10 seconds.
     */
    val updateInterval = 10000L

    /**
     * Assigned only in initMap; setTiles, updateMarkerPosition and zoomOnTracker throw
     * UninitializedPropertyAccessException if they run before that.
     */
    lateinit var googleMap: GoogleMap
    val log = AnkoLogger(MapNowFragment::class.java)

    /**
     * Stays null until initMarkers first runs; onResume treats a non-null value as "polling was
     * started before" and restarts it.
     */
    var timer: Timer? = null

    /**
     * One marker per tracker id; each update removes the stored marker and stores the new one, so
     * at most one marker per tracker is kept here.
     */
    var markers: MutableMap<Long, Marker> = ConcurrentHashMap()

    /**
     * Only the first valid fix for the selected tracker zooms the camera to level 17; later fixes
     * pan without changing zoom.
     */
    var firstUpdate = true

    /**
     * Dismissed and cleared when the selected tracker reports a valid fix; its text is replaced
     * when that tracker reports 0,0.
     */
    var snackbar: Snackbar? = null

    /**
     * Drawn only for the selected tracker and removed before each redraw, so at most one arrow and
     * one accuracy circle are on the map.
     */
    var directionMarker: GroundOverlay? = null
    var circle: Circle? = null

    /**
     * Created lazily from the host activity on first access, so reading it needs an attached
     * fragment.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog(message = "Пожалуйста, подождите", title = "Загрузка")
    }


    // -- Lifecycle methods ----------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_map_now, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // MapView needs its lifecycle calls forwarded by hand; onCreate gets the saved state here,
        // and onResume, onPause and onDestroyView forward the rest.
        requireView().find<MapView>(R.id.map_now_mapview).onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The fragment is not retained, so a configuration change rebuilds it and its map state
        // from scratch.
        setRetainInstance(false)


        // A null tracker list means the profile has not been loaded yet, so it is fetched first;
        // otherwise initialisation starts directly.
        if (userContext.userProfile.trackers == null)
            loadProfile()
        else {
            init()
        }
    }

    fun loadProfile() {
        // The suspend call runs on the main dispatcher, so it can touch views, but GlobalScope
        // does not tie the job to this fragment's lifecycle.
        GlobalScope.launch(Dispatchers.Main) {
            fetchProfile()
        }
    }

    fun init() {
        GlobalScope.launch(Dispatchers.Main) {
            onInit()
        }
    }

    /**
     * Called from onResume, so listeners are rebound on every resume; the tracker-specific buttons
     * are wired only when a tracker is selected, while the tracker selector is always wired.
     */
    fun updateData() {
        if (userContext.userProfile.selectedTracker != null) {
            requireView().find<FloatingActionButton>(R.id.map_now_monitoring_call).setOnClickListener {
                // The monitoring screen is added on top of the map in the shared container and put
                // on the back stack, so Back returns to the map.
                requireFragmentManager().beginTransaction()
                    .add(
                        R.id.map_fragment_container,
                        Fragment.instantiate(requireContext(), MonitoringCallFragment::class.java.name)
                    )
                    .addToBackStack(null)
                    .commit()
            }
            requireView().find<FloatingActionButton>(R.id.map_now_call_obbevan).setOnClickListener {
                if (userContext.userProfile.selectedTracker != null) {
                    val tracker = userContext.userProfile.selectedTracker
                    val uri = Uri.parse("tel:+${tracker!!.mobilePhoneNumber}")
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call; for a stored number 79001234567 the URI is tel:+79001234567.
                    val intent = Intent(Intent.ACTION_DIAL, uri)
                    startActivity(intent)
                }
            }

            requireView().find<FloatingActionButton>(R.id.map_now_chat).setOnClickListener {
                requireFragmentManager().beginTransaction()
                    .add(
                        R.id.map_fragment_container,
                        Fragment.instantiate(requireContext(), ChatFragment::class.java.name)
                    )
                    .addToBackStack(null)
                    .commit()
            }

            // Toggles the plus and minus buttons: both GONE shows them, both VISIBLE hides them,
            // and a mixed state does nothing.
            requireView().find<ImageView>(R.id.map_now_like).setOnClickListener {
                if (
                    requireView().find<ImageView>(R.id.map_now_like_plus).visibility == View.GONE
                    && requireView().find<ImageView>(R.id.map_now_like_minus).visibility == View.GONE
                ) {
                    showLikeButtons()
                } else if (
                    requireView().find<ImageView>(R.id.map_now_like_plus).visibility == View.VISIBLE
                    && requireView().find<ImageView>(R.id.map_now_like_minus).visibility == View.VISIBLE
                ) {
                    hideLikeButtons()
                }
            }

            // A null hearts count shows an empty label rather than 0.
            requireView().find<TextView>(R.id.map_now_like_count).text =
                if (userContext.userProfile.selectedTracker!!.heartsCount != null) {
                    userContext.userProfile.selectedTracker!!.heartsCount.toString()
                } else {
                    ""
                }

            // Plus wraps at 99: 5 becomes 6, 99 becomes 1, and a null count becomes 1; the buttons
            // hide after the request is launched.
            requireView().find<ImageView>(R.id.map_now_like_plus).setOnClickListener {
                if (userContext.userProfile.selectedTracker!!.heartsCount != null) {
                    if (userContext.userProfile.selectedTracker!!.heartsCount != 99) {
                        setLikes(userContext.userProfile.selectedTracker!!.heartsCount!! + 1)
                    } else {
                        setLikes(1)
                    }
                } else {
                    setLikes(1)
                }

                hideLikeButtons()
            }
            // Minus floors at 0: 3 becomes 2, 0 stays 0, and a null count becomes 0.
            requireView().find<ImageView>(R.id.map_now_like_minus).setOnClickListener {
                if (userContext.userProfile.selectedTracker!!.heartsCount != null) {
                    if (userContext.userProfile.selectedTracker!!.heartsCount != 0) {
                        setLikes(userContext.userProfile.selectedTracker!!.heartsCount!! - 1)
                    } else {
                        setLikes(0)
                    }
                } else {
                    setLikes(0)
                }

                hideLikeButtons()
            }
        }

        // The cast assumes a MapActivity host; any other host throws ClassCastException on tap.
        requireView().find<ImageView>(R.id.map_now_tracker_selector).setOnClickListener {
            (requireActivity() as MapActivity).openDrawer()
        }
    }

    fun initMap(map: GoogleMap) {
        googleMap = map

        requireView().findViewById<MapView>(R.id.map_now_mapview)?.onResume()

        // isMyLocationEnabled throws SecurityException without location permission; the request
        // uses code 314, which onRequestPermissionsResult handles.
        try {
            map.isMyLocationEnabled = true
        } catch (e: SecurityException) {
            requireActivity()
                .toast("Пожалуйста, разрешите приложению доступ к геолокации.")
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 314)
        }

        map.uiSettings.isMapToolbarEnabled = false
        map.uiSettings.isMyLocationButtonEnabled = false
        // Sets a fixed starting camera position until a tracker fix moves it.
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(59.9343, 30.3351)))

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireActivity(), R.raw.map_geoplaner))

        // This calls Fragment's own onResume, not this class's override, so updateData and the
        // timer restart do not run from here.
        super.onResume()

        (activity as MapActivity).loadingDialog.dismiss()

        // Runs after the style is set; for the "2gis" and "osm" values it swaps the base map for a
        // tile overlay.
        setTiles()

        GlobalScope.launch(Dispatchers.Main) {
            initMapProfile()
        }
    }

    override fun onPause() {
        super.onPause()

        // Polling and the map stop while the fragment is not visible.
        timer?.cancel()
        requireView().findViewById<MapView>(R.id.map_now_mapview)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.map_now_mapview)?.onResume()

        updateData()

        if (timer != null) {
            timer!!.cancel()

            initMarkers()
        }
    }

    override fun onDestroyView() {
        requireView().findViewById<MapView>(R.id.map_now_mapview)?.onDestroy()
        super.onDestroyView()
    }


    fun setTiles() {
        // Only "2gis" and "osm" change the map; "default" or any other value keeps Google's base
        // tiles. Overlays sit at z 0.5, below markers at 2.0.
        when (sharedPreferences.getString("map_type", "default")) {
            "2gis" -> {
                googleMap.mapType = GoogleMap.MAP_TYPE_NONE
                googleMap.addTileOverlay(
                    TileOverlayOptions()
                        .tileProvider(TileProviders.DOUBLEGIS_TILES.provider)
                        .zIndex(0.5f)
                )
            }
            "osm" -> {
                googleMap.mapType = GoogleMap.MAP_TYPE_NONE
                googleMap.addTileOverlay(
                    TileOverlayOptions()
                        .tileProvider(TileProviders.OSM_TILES.provider)
                        .zIndex(0.5f)
                )
            }
        }
    }

    fun initMarkers() {
        // The timer runs on its own background thread, and initialDelay 0 makes the first poll
        // immediate. Assigning a new timer drops the reference to the old one without cancelling
        // it, so onResume cancels first.
        timer = timer(name = "Location updates", daemon = false, initialDelay = 0L, period = updateInterval) {
            // A missing MapView or an empty tracker list skips only this tick; the timer keeps
            // running.
            if (requireView().findViewById<MapView>(R.id.map_now_mapview) == null)
                return@timer
            if (userContext.userProfile.trackers == null || userContext.userProfile.trackers!!.isEmpty())
                return@timer
            userContext.userProfile.trackers!!.forEach {
                getLastTrackerLocation(it.trackerId)
            }
        }
    }

    fun updateMarkerPosition(trackerId: Long, location: TrackerLocationDTO) {
        // The old marker is removed before the coordinates are checked. With lat 0.0 and lon 30.0,
        // neither branch below matches, so the tracker is left with no marker.
        if (markers.containsKey(trackerId)) markers[trackerId]!!.remove()

        if (location.gpsLatitude != 0.0 && location.gpsLongitude != 0.0) {
            if (requireView().findViewById<MapView>(R.id.map_now_mapview) == null)
                return


            // A valid fix for the selected tracker closes any "no data" snackbar.
            if (snackbar != null && userContext.userProfile.selectedTracker!!.trackerId != null && trackerId == userContext.userProfile.selectedTracker!!.trackerId) {
                snackbar?.dismiss()
                snackbar = null
            }

            val tracker = userContext.userProfile.getTracker(trackerId)
            val latLng = LatLng(location.gpsLatitude!!, location.gpsLongitude!!)
            // The generated icon is scaled to a 96 dp square in pixels, so it has the same
            // on-screen size at every density.
            val trackerIcon = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(
                    utils.generateTrackerIcon(requireContext(), tracker!!).bitmap,
                    requireActivity().dip(96),
                    requireActivity().dip(96),
                    false
                )
            )

            // The snippet shows the fix time, formatted in the profile's time zone, and the speed.
            val markerOptions = MarkerOptions()
                .position(latLng)
                .icon(trackerIcon)
                .title(tracker.name)
                .zIndex(2.0f)
                .snippet(
                    "Обновлено в ${utils.msToDate(
                        location.gpsTime!!,
                        userContext.userProfile.timeZone!!,
                        true
                    )}, Скорость: ${location.gpsSpeed}км/ч"
                )

            markers[trackerId] = googleMap.addMarker(markerOptions)

            // The battery level is written to the tracker's entry in the list and to the selected
            // tracker, which may be a separate object. The activity then refreshes its list, so
            // the drawer shows the new level.
            if (location.batteryCharge != null) {
                userContext.userProfile.trackers!!
                    .find { it.trackerId == trackerId }!!
                    .batteryLevel = location.batteryCharge?.toInt()
                userContext.userProfile.selectedTracker?.let {
                    if (it.trackerId != null && it.trackerId == trackerId) {
                        userContext.userProfile.selectedTracker!!.batteryLevel = location.batteryCharge?.toInt()
                    }
                }
                (activity!! as MapActivity).updateTrackersList()
            }

            // On the first fix, the camera jumps if the activity has already zoomed in once and
            // animates otherwise, then records that zoom; later fixes only pan.
            userContext.userProfile.selectedTracker.let {
                if (it?.trackerId != null && it.trackerId == trackerId) {
                    if (firstUpdate) {
                        if ((activity!! as MapActivity).hasZoomedIn) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f))
                        } else {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f))
                            (activity as MapActivity).hasZoomedIn = true
                        }
                        firstUpdate = false
                    } else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))
                    }

                    circle?.remove()
                    // The circle radius is the reported accuracy in metres; with no accuracy, no
                    // circle is drawn after the old one is removed.
                    if (location.accuracy != null) {
                        val circleOptions = CircleOptions()
                            .center(latLng)
                            .radius(location.accuracy!!.toDouble())
                            .fillColor(resources.getColor(R.color.green_20percent))
                            .strokeColor(Color.TRANSPARENT)
                            .zIndex(2.0f)
                        circle = googleMap.addCircle(circleOptions)
                    }

                    directionMarker?.remove()
                    if (location.gpsAzimuth != null) {
                        // The arrow width is three quarters of the accuracy: accuracy 20 gives a
                        // 15 m overlay. Anchor (0.5, 1) puts the bottom centre at the fix, so the
                        // arrow points along the azimuth.
                        val overlayOptions = GroundOverlayOptions()
                            .position(latLng, location.accuracy!!.toFloat() / 4 * 3)
                            .image(BitmapDescriptorFactory.fromResource(R.drawable.direction))
                            .bearing(location.gpsAzimuth!!.toFloat())
                            .anchor(0.5f, 1f)
                            .zIndex(2.5f)
                        directionMarker = googleMap.addGroundOverlay(overlayOptions)
                    }
                }
            }
        } else if ((location.gpsLatitude == 0.0) && (location.gpsLongitude == 0.0)) {
            userContext.userProfile.selectedTracker!!.let {
                if (it.trackerId != null && it.trackerId == trackerId) {
                    // Only changes the text of a snackbar that is already showing; nothing is
                    // created if none exists.
                    snackbar?.view?.find<TextView>(R.id.snackbar_text)?.text = "Нет данных от часов-телефона"
                }
            }
        }
    }

    fun zoomOnTracker(trackerId: Long) {
        // Zooms only when a marker is stored for that id; unknown ids are ignored.
        if (markers.containsKey(trackerId)) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markers[trackerId]!!.position, 17.0f))
        }
    }

    fun zoomOnGeoIPLocation() {
        GlobalScope.launch(Dispatchers.Main) {
            zoomToGeoIpLocation()
        }
    }

    fun drawTrackerIcon() {
        // Checks for both a selected tracker and the selector view before replacing its image with
        // the tracker's generated icon.
        if (userContext.userProfile.selectedTracker != null && requireView().findViewById<ImageView>(R.id.map_now_tracker_selector) != null)
            requireView().find<ImageView>(R.id.map_now_tracker_selector).setImageDrawable(
                utils.generateTrackerIcon(requireActivity(), userContext.userProfile.selectedTracker!!)
            )
    }


    // -- Networking -----------------------------------------------------------------------------

    fun getLastTrackerLocation(trackerId: Long) {
        // Called once per tracker on each timer tick; the coroutine is moved to the main
        // dispatcher, so the fetch result can update the map.
        GlobalScope.launch(Dispatchers.Main) {
            updateLastTrackerLocation(trackerId)
        }
    }

    fun setLikes(likes: Int) {
        // Takes the already adjusted count from the plus and minus handlers and hands it to
        // updateLikes on the main dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            updateLikes(likes)
        }
    }


    // -- Animations -----------------------------------------------------------------------------
    private fun showLikeButtons() {
        // Each button starts fully transparent and fades in to opaque, so it appears smoothly
        // instead of popping in.
        requireView().find<ImageView>(R.id.map_now_like_plus).alpha = 0f
        requireView().find<ImageView>(R.id.map_now_like_plus).visibility = View.VISIBLE
        requireView().find<ImageView>(R.id.map_now_like_plus).animate()
            .setInterpolator(DecelerateInterpolator())
            .alpha(1f)
        requireView().find<ImageView>(R.id.map_now_like_minus).alpha = 0f
        requireView().find<ImageView>(R.id.map_now_like_minus).visibility = View.VISIBLE
        requireView().find<ImageView>(R.id.map_now_like_minus).animate()
            .setInterpolator(DecelerateInterpolator())
            .alpha(1f)
    }

    private fun hideLikeButtons() {
        // Visibility is set to GONE right after the fade starts, so the toggle in updateData sees
        // the hidden state at once.
        requireView().find<ImageView>(R.id.map_now_like_minus).animate()
            .setInterpolator(AccelerateInterpolator())
            .alpha(0f)
        requireView().find<ImageView>(R.id.map_now_like_minus).visibility = View.GONE
        requireView().find<ImageView>(R.id.map_now_like_plus).animate()
            .setInterpolator(AccelerateInterpolator())
            .alpha(0f)
        requireView().find<ImageView>(R.id.map_now_like_plus).visibility = View.GONE
    }

    /**
     * Request codes 314 to 317 identify these requests; only 314 has a branch in
     * onRequestPermissionsResult.
     */
    fun requestLocationPermission() = requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 314)

    fun requestBackgroundLocationPermission() = requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 315)

    fun requestCameraPermission() = requestPermissions(arrayOf(Manifest.permission.CAMERA), 316)

    fun requestMicPermission() = requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 317)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            314 -> {
                // Only the first result is checked, since each request asks for one permission; a
                // denial does nothing.
                if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requireActivity()
                        .toast("Получено разрешение на определение локации")
                }
            }
        }
    }

    var updateError = false
}
