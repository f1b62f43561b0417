/*
 * Lets the user create, edit or delete a place rule by framing it on a map. TransparentCircle
 * tints everything outside a fixed 350 px circle at its centre, and the saved zone is the map's
 * visible centre with the radius that pixelsToMeters derives from the current zoom. onViewCreated
 * loads the rule being edited from the cached profile or starts a blank one, wires the MapView and
 * buttons, and asks once for a coarse phone location; initMap then styles the map and places the
 * camera. savePlace builds a new rule from the map and either opens a wi-fi picker dialog or calls
 * sendPlace. sendPlace creates that rule on the server, removes the edited one and reloads the
 * profile.
 */
package ru.obbevan.geoplaner.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.GPSLocation
import ru.obbevan.geoplaner.net.entity.WalkRuleDTO
import ru.obbevan.geoplaner.net.entity.WalkRuleType
import ru.obbevan.geoplaner.net.entity.ZoneCircleDTO
import ru.obbevan.geoplaner.utils.TileProviders

import splitties.toast.toast

/**
 * Reads an optional Long argument "walkRuleId". requireArguments() throws when no Bundle is set,
 * so even a new place needs an arguments Bundle.
 */
class PlaceEditorFragment: Fragment() {

    val log = AnkoLogger<PlaceEditorFragment>()

    /**
     * Each lazy reads the Geoplaner application object on first use, so that first access must
     * happen while the fragment is attached, or requireActivity throws.
     */
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val sharedPreferences: SharedPreferences by lazy { (requireActivity().application as Geoplaner).sharedPreferences }

    /**
     * Assigned in initMap once the map is ready; setTiles, savePlace and zoomOnGeoIPLocation read
     * it and throw if the map has not loaded yet.
     */
    lateinit var googleMap: GoogleMap

    /**
     * Holds the single coarse fix requested in onViewCreated and stays null until it arrives;
     * while null, savePlace skips the wi-fi check and saves directly.
     */
    var phoneLocation: Location? = null
    /**
     * The rule opened for editing, or a blank WalkRuleDTO for a new place; a null id marks the
     * new-place case throughout the class.
     */
    lateinit var place: WalkRuleDTO
    var wiFiListShown: Boolean = false
    
    /**
     * Runs after a successful save or delete, just before the fragment pops itself; the default
     * does nothing.
     */
    var callback: (() -> Unit) = {}

    /**
     * Has only the two-argument constructor, so it can be inflated from XML with attributes but
     * not built from a Context alone.
     */
    class TransparentCircle : View {

        var circlePath = Path()
        var transparentPaint: Paint? = Paint().apply {
            color = Color.TRANSPARENT
            strokeWidth = 2f
        }
        var backgroundPaint: Paint? = Paint().apply {
            color = Color.TRANSPARENT
            strokeWidth = 2f
        }

        constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

        override fun onDraw(canvas: Canvas) {

            super.onDraw(canvas)

            // The path is rebuilt on every draw from the current size. INVERSE_EVEN_ODD makes it
            // cover everything outside the 350 px circle, not the inside.
            circlePath.reset()
            circlePath.addCircle((width / 2).toFloat(), (height / 2).toFloat(), 350f, Path.Direction.CW)
            circlePath.fillType = Path.FillType.INVERSE_EVEN_ODD

            canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), 350f, transparentPaint!!)
            canvas.drawPath(circlePath, backgroundPaint!!)
            // Clipping to the inverse path limits drawColor to the area outside the circle, which
            // leaves the circle itself untinted.
            canvas.clipPath(circlePath)
            canvas.drawColor(Color.parseColor("#CB0085CA"))

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_place_editor, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The rule is looked up in the cached profile; first() throws NoSuchElementException if no
        // rule has that id.
        place = if (requireArguments().containsKey("walkRuleId")) {
            userContext.userProfile
                    .walkRules
                    .filter { it.id == requireArguments().getLong("walkRuleId") }
                    .first()
        } else {
            WalkRuleDTO()
        }

        // Only zones[0] is read, here for the name field and in initMap for the camera.
        if (place.zones.isNotEmpty())
            requireView().findViewById<AppCompatEditText>(R.id.place_editor_place_name).setText(place.zones[0].name)

        // MapView needs the lifecycle forwarded by hand: onCreate here, onResume in initMap and
        // onDestroy in onDestroyView. initMap runs once the GoogleMap is ready.
        requireView().findViewById<MapView>(R.id.place_editor_map).apply {
            onCreate(savedInstanceState)
            getMapAsync( ::initMap )
        }
        
        requireView().findViewById<FloatingActionButton>(R.id.place_editor_save).setOnClickListener {
            savePlace()
        }

        // Only an existing rule, one that has an id, gets a visible delete button with a listener.
        if(place.id != null) {
            requireView().findViewById<FloatingActionButton>(R.id.place_editor_item_delete).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.place_editor_item_delete).setOnClickListener {
                deletePlace()
            }
        }
        // Asks for a single update from a provider chosen for coarse accuracy. With a null Looper
        // the update arrives on the calling thread's looper, which here is the main thread.
        val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationCriteria = Criteria()
        locationCriteria.accuracy = Criteria.ACCURACY_COARSE
        try {
            locationManager.requestSingleUpdate(locationCriteria, object: LocationListener {
                override fun onLocationChanged(location: Location) {
                    // A fix whose latitude or longitude is exactly 0.0 is ignored and leaves
                    // phoneLocation unchanged.
                    if (location.latitude != 0.0 && location.longitude != 0.0)
                        phoneLocation = location
                    if (Log.isLoggable(log.loggerTag, Log.INFO)) {
                        Log.i(log.loggerTag, location.toString())
                    }
                }
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

                }
                override fun onProviderEnabled(provider: String) {
                }
                override fun onProviderDisabled(provider: String) {

                }
            }, null)
        } catch (e: SecurityException) {
            // Thrown when location permission is missing; it is only logged, so phoneLocation
            // stays null.
            if (Log.isLoggable(log.loggerTag, Log.ERROR)) {
                Log.e(log.loggerTag, e.message ?: "null")
            }
        }
    }

    override fun onDestroyView() {
        // Ends the MapView's lifecycle before the fragment's view is released.
        requireView().findViewById<MapView>(R.id.place_editor_map).onDestroy()
        super.onDestroyView()
    }

    fun initMap(mMap: GoogleMap) {

        // The MapView's only onResume call in this class, made after getMapAsync has delivered the
        // map.
        requireView().findViewById<MapView>(R.id.place_editor_map)?.onResume()

        googleMap = mMap
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.map_geoplaner))

        setTiles()

        // A defined first zone is framed at the zoom where its radius fills the overlay circle. A
        // zone that is present but not defined leaves the camera where it is, and a place with no
        // zones falls back to the geo-IP location.
        if (place.zones.isNotEmpty()) {
            if (place.zones[0].isDefined) {
                val circleZone = place.zones[0].circleZone
                val point = circleZone.center.let { LatLng(it.latitude, it.longitude) }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, getPlaceZoom(circleZone.radius, point.latitude).toFloat()))
            }
        } else {
            zoomOnGeoIPLocation()
        }
    }

    fun setTiles() {
        // Only "osm" and "2gis" change the map: they switch off the base map and draw a tile
        // overlay instead. Any other value, including the "default" used when the key is missing,
        // keeps the base map.
        when(sharedPreferences.getString("map_type", "default")) {
            "osm" -> {
                googleMap.mapType = GoogleMap.MAP_TYPE_NONE
                googleMap.addTileOverlay(
                        TileOverlayOptions()
                                .tileProvider(TileProviders.OSM_TILES.provider)
                                .zIndex(-0.5f)
                )
            }
            "2gis" -> {
                googleMap.mapType = GoogleMap.MAP_TYPE_NONE
                googleMap.addTileOverlay(
                        TileOverlayOptions()
                                .tileProvider(TileProviders.DOUBLEGIS_TILES.provider)
                                .zIndex(-0.5f)
                )
            }
        }
    }

    fun zoomOnGeoIPLocation() {
        // The lookup runs on the IO dispatcher and the camera moves back on Main. Any exception is
        // logged and shown as a toast, and the camera stays where it was.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val latlng = withContext(Dispatchers.IO) {
                    apiClient.geoIpLatLng()
                }
                // The zoom is fixed at 10, whatever accuracy the geo-IP result has.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10f))
            } catch (e: Exception) {
                e.printStackTrace()
                log.error(e.message)
                toast("Ошибка при определении локации.")
            }
        }
    }

    fun savePlace() {
        val placeName = requireView().findViewById<AppCompatEditText>(R.id.place_editor_place_name)
        // An empty name always stops the save. The duplicate check compares against every zone
        // name of every rule, but only when place.id is null, so edits skip it.
        if (placeName.text.toString().isEmpty()) {
            toast("Пожалуйста, введите название места")
            return
        } else {
            if (userContext.userProfile.walkRules.any { walkRule ->
                        walkRule.zones.any { zone ->
                            zone.name == placeName.text.toString()
                        }
                    } && place.id == null
            ) {
                toast("Данное имя уже используется")
                return
            }
        }

        // Hides the keyboard before the map is read and before any dialog or alert appears.
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(placeName.windowToken, 0)

        val zone = ZoneCircleDTO()
        // The centre and the radius both come from the current map view, so the saved zone is
        // whatever the circle frames when Save is pressed.
        zone.center = googleMap.projection.visibleRegion.latLngBounds.center.run { GPSLocation(latitude, longitude) }
        zone.radius = pixelsToMeters()
        zone.name = placeName.text.toString()

        // The new rule always has a null id, even when editing. sendPlace completes an edit by
        // creating this rule and then removing the old one, whose id stays in the field that this
        // local shadows.
        val place = WalkRuleDTO()
        place.id = null
        // Binds the new rule to every tracker id in the profile; a null or empty list of trackers
        // gives an empty list.
        place.trackers = if (userContext.userProfile.trackers?.isNotEmpty() == true) {
            userContext.userProfile.trackers?.map { it.trackerId } ?: emptyList()
        } else {
            emptyList()
        }
        place.type = WalkRuleType.PLACE
        place.zones.add(zone)

        val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // a strong network nearby and a zone close to the phone let the user bind a wi-fi network to the place
        val canBindWiFi = phoneLocation?.let {pLoc ->
            wifiManager.scanResults
                    .filter { it.level > -60 }
                    .isNotEmpty() && run {
                        if (Log.isLoggable(log.loggerTag, Log.INFO)) {
                            Log.i(log.loggerTag, pLoc.toString())
                        }
                        val zoneLocation = Location("user").apply {
                            val zoneCenter = googleMap.projection.visibleRegion.latLngBounds.center
                            latitude = zoneCenter.latitude
                            longitude = zoneCenter.longitude
                        }
                        if (Log.isLoggable(log.loggerTag, Log.INFO)) {
                            Log.i(log.loggerTag, zoneLocation.distanceTo(pLoc).toString())
                        }
                        // distanceTo returns meters, so the map centre must lie within 250 m of
                        // the last phone fix. For example, a centre 300 m away makes canBindWiFi
                        // false, and the place goes straight to sendPlace.
                        zoneLocation.distanceTo(pLoc) <= 250
                    }
        } ?: false

        // The dialog gets this fragment, the new rule and the zone centre. wiFiListShown is set
        // before show, and sendPlace later dismisses the dialog by its "wifilist" tag.
        if (canBindWiFi) {
            PlacesWiFiListDialogFragment().apply {
                fragment = this@PlaceEditorFragment
                newPlace = place
                googleMap.projection.visibleRegion.latLngBounds.center.apply {
                    zoneLatitude = latitude
                    zoneLongitude = longitude
                }
            }.also { df ->
                wiFiListShown = true
                df.show(requireFragmentManager(), "wifilist")
            }
        } else {
            sendPlace(place)
        }
    }

    /**
     * The three server calls run in order on IO, and an exception from any of them stops the rest.
     * If getProfile fails, the server changes stand, the cached profile is not replaced and the
     * error toast appears.
     */
    fun sendPlace(newPlace: WalkRuleDTO) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    apiClient.createPlaces(userContext.sessionId, newPlace)
                    // Editing removes the old rule only once the new one is created, so a failed
                    // createPlaces leaves the old rule on the server.
                    if (place.id != null)
                        // Here place is the field, the rule opened for editing, not newPlace; the
                        // removal is keyed by the selected tracker's id.
                        apiClient.removePlaces(userContext.sessionId, userContext.userProfile.selectedTracker.trackerId, place.id)
                    userContext.userProfile = apiClient.getProfile(userContext.sessionId)
                }
                // After success the UI steps run in order: clear focus, callback, dismiss any open
                // wi-fi dialog, show the hint alert if needed, then pop this editor.
                requireView().findViewById<AppCompatEditText>(R.id.place_editor_place_name).clearFocus()
                callback()
                requireFragmentManager()
                        .findFragmentByTag("wifilist")
                        ?.let {
                            (it as DialogFragment).dismiss()
                        }
                // wiFiListShown is set only when the wi-fi dialog was shown, so the hint to
                // bind a network appears only for places saved without one.
                if (!wiFiListShown) {
                    val placeName = newPlace.zones.first().name
                    requireActivity().alert("Место $placeName создано. " +
                            " Для более точного определения местоположения необходимо привязать wifi-сеть к " +
                            "данному месту. Отредактируйте $placeName и выберите wi-fi сеть, когда вы будете в " +
                            "радиусе 100 метров от $placeName.") {
                            positiveButton("Ок") {}
                    }.show()
                }
                requireFragmentManager().popBackStackImmediate()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время " +
                        "или обратитесь в техническую поддержку.")
            }
        }
    }

    /**
     * Reachable only for rules with an id, because the delete button is shown only then.
     */
    fun deletePlace() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    apiClient.removePlaces(userContext.sessionId, userContext.userProfile.selectedTracker.trackerId, place.id)
                }
                // The profile is reloaded through the host activity on the main thread after the
                // removal finishes; the cast needs the host to be a MapActivity.
                userContext.userProfile = (activity as MapActivity).getUserProfile()
                requireView().findViewById<AppCompatEditText>(R.id.place_editor_place_name).clearFocus()
                callback()
                // On success this pops the editor; on failure the fragment stays open and shows
                // the error toast.
                requireFragmentManager().popBackStackImmediate()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время " +
                        "или обратитесь в техническую поддержку.")
            }
        }
    }

    // radius in meters covered by the 350 px overlay circle at the current zoom
    private fun pixelsToMeters() : Double {
        // Returns the radius covered by the 350 px overlay circle at the current zoom, shrinking
        // by cos(latitude) and halving with each zoom step. The map's zoom counts dp, so the
        // radius is divided by the screen density. For example, at mdpi, the equator and zoom
        // 15 this is 5.479e7 / 2^15, about 1672 m; at latitude 60 it is about 836 m.
        return (5.4790061871999994E7 * Math.cos(googleMap.projection.visibleRegion.latLngBounds.center.latitude * Math.PI / 180)) / 2.0.pow(googleMap.cameraPosition.zoom.toDouble()) / resources.displayMetrics.density
    }

    // zoom level at which the given radius fills the 350 px overlay circle
    private fun getPlaceZoom(meters: Double, latitude: Double): Double = Math.log(Math.cos(latitude * Math.PI / 180) * 5.4790061871999994E7 / (meters * resources.displayMetrics.density)) / Math.log(2.0)

}
