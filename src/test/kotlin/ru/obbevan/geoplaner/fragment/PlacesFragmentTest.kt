/*
 * Robolectric tests of the places screen, reached through Menu → Places on the map. Each test
 * seeds a tracker account and opens the map, then adds or taps places and drives
 * PlaceEditorFragment. It checks the rows shown and the walkRules and homeWifi records the server
 * keeps. The geo-IP point given to the server is where the editor's camera rests for a new place,
 * and editor() waits for that before anything is saved. Stored radii follow the circle drawn on
 * the editor's map: 350 px at zoom 10 converted to metres, so the same circle gives half the
 * radius at twice the density.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity

class PlacesFragmentTest : MapScreenTest() {

    /**
     * The point fed to server.setGeoIp. The tests expect a new place to be centred here and a
     * bound Wi-Fi to carry its latitude.
     */
    private val geoIp = LatLng(55.75, 37.62)

    /**
     * Taps the nav menu, waits for MenuFragment, then taps Places. waitForTop takes its type from
     * the return type, so it returns the PlacesFragment once it is on top.
     */
    private fun openPlaces(map: MapActivity): PlacesFragment {
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.top() is MenuFragment }
        map.click(R.id.menu_places)
        return map.waitForTop()
    }

    /** Waits for the editor's map to be set up and its camera to rest on [target]. */
    private fun MapActivity.editor(target: LatLng): PlaceEditorFragment {
        val editor = waitForTop<PlaceEditorFragment>()
        // Reading googleMap or its camera can throw before the map is set up, and runCatching
        // turns that into "not yet". The target must match within 1e-6 degrees on both axes.
        waitUntil("camera on $target") { runCatching { editor.googleMap.cameraPosition.target }.getOrNull()?.let {
            Math.abs(it.latitude - target.latitude) < 1e-6 && Math.abs(it.longitude - target.longitude) < 1e-6 } == true }
        return editor
    }

    private fun MapActivity.save(name: String) {
        type(R.id.place_editor_place_name, name)
        // Only types and taps; callers wait for the alert, toast or list change that follows.
        click(R.id.place_editor_save)
    }

    /**
     * Matches on the message's start because the created alert goes on after the "Место <name>
     * создано." sentence.
     */
    private fun createdAlert(name: String) = waitUntil("'$name' created") {
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().any {
            it.isShowing && shadowOf(it).message?.startsWith("Место $name создано.") == true }
    }

    /**
     * Reads the account's walkRules from the server, one JsonObject per stored place; the list is
     * empty when there are none.
     */
    private fun places(phone: String) = server.profile(phone).getAsJsonArray("walkRules").map { it.asJsonObject }

    /**
     * Only the first zone is read; every rule these tests create or seed has one.
     */
    private fun zone(rule: JsonObject) = rule.getAsJsonArray("zones")[0].asJsonObject

    /**
     * Reads only the rows currently laid out as children, which is all of them for the one-row
     * lists used here.
     */
    private fun MapActivity.rowNames(): List<String> {
        val list = findViewById<RecyclerView>(R.id.places_recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.place_item_name).text.toString() }
    }

    @Test
    fun aNewPlaceIsListedAndStoredThenEditedAndDeleted() {
        server.setGeoIp(geoIp.latitude, geoIp.longitude)
        val (phone, ids) = seed(tracker("Маша"))
        val map = openMap(phone)
        openPlaces(map)
        // With no stored rules, the empty-state layout is visible.
        assertEquals(View.VISIBLE, map.view(R.id.places_empty_layout).visibility)

        map.click(R.id.places_add)
        map.editor(geoIp)
        map.save("Школа")
        createdAlert("Школа")
        waitUntil("row") { map.rowNames() == listOf("Школа") }
        val rule = places(phone).single()
        // The stored rule is of type PLACE, bound to the seeded tracker's id, and centred on the
        // geo-IP point.
        assertEquals("PLACE", rule.get("type").asString)
        assertEquals(listOf(ids[0]), rule.getAsJsonArray("trackers").map { it.asLong })
        assertEquals(geoIp.latitude, zone(rule).getAsJsonObject("center").get("latitude").asDouble, 1e-6)
        assertEquals(geoIp.longitude, zone(rule).getAsJsonObject("center").get("longitude").asDouble, 1e-6)
        // The 350 px circle at zoom 10 and latitude 55.75.
        assertEquals(30113.4, zone(rule).get("radius").asDouble, 0.1)

        // Tapping the row reopens the editor on the same centre. The editor gets zoom 10 back from
        // the stored radius and is prefilled with the name.
        map.findViewById<RecyclerView>(R.id.places_recycler_view).tapRow(0, R.id.places_item_layout)
        val editor = map.editor(geoIp)
        assertEquals(10f, editor.googleMap.cameraPosition.zoom, 1e-3f)
        assertEquals("Школа", map.textOf(R.id.place_editor_place_name))
        // Saving under a new name renames the stored place instead of adding one, and the same
        // created alert is shown for the new name.
        map.save("Дом")
        createdAlert("Дом")
        waitUntil("renamed row") { map.rowNames() == listOf("Дом") }
        assertEquals(listOf("Дом"), places(phone).map { zone(it).get("name").asString })

        map.findViewById<RecyclerView>(R.id.places_recycler_view).tapRow(0, R.id.places_item_layout)
        map.editor(geoIp)
        // Deleting from the editor empties walkRules and brings back the empty-state layout.
        map.click(R.id.place_editor_item_delete)
        waitUntil("empty list") { map.view(R.id.places_empty_layout).visibility == View.VISIBLE }
        assertEquals(emptyList<JsonObject>(), places(phone))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun onATwiceDenserScreenThePlaceGetsTheRadiusOfTheDrawnCircle() {
        server.setGeoIp(geoIp.latitude, geoIp.longitude)
        val (phone) = seed(tracker("Маша"))
        val map = openMap(phone)
        openPlaces(map)
        map.click(R.id.places_add)
        map.editor(geoIp)
        map.save("Школа")
        createdAlert("Школа")
        // 350 px are 175 dp here: half the radius of the same circle at mdpi.
        assertEquals(30113.4 / 2, zone(places(phone).single()).get("radius").asDouble, 0.1)
        waitUntil("row") { map.rowNames() == listOf("Школа") }
        map.findViewById<RecyclerView>(R.id.places_recycler_view).tapRow(0, R.id.places_item_layout)
        // Although the stored radius is halved at this density, reopening the place still gives
        // zoom 10.
        assertEquals(10f, map.editor(geoIp).googleMap.cameraPosition.zoom, 1e-3f)
    }

    @Test
    fun theEditorRefusesAnEmptyNameAndATakenOneAndReportsAFailedDelete() {
        // Seeds one PLACE rule with id 1 named "Дом", radius 200 and no trackers, so that name is
        // already taken.
        val (phone, ids) = seed(tracker("Маша")) {
            add("walkRules", JsonArray().apply { add(JsonObject().apply {
                addProperty("id", 1); addProperty("type", "PLACE"); add("trackers", JsonArray())
                add("zones", JsonArray().apply { add(JsonObject().apply {
                    addProperty("name", "Дом"); addProperty("radius", 200.0)
                    add("center", JsonObject().apply { addProperty("latitude", 55.7); addProperty("longitude", 37.6) })
                }) })
            }) })
        }
        val map = openMap(phone)
        openPlaces(map)
        waitUntil("row") { map.rowNames() == listOf("Дом") }
        map.click(R.id.places_add)
        map.waitForTop<PlaceEditorFragment>()
        // An empty name is refused with a toast before any request.
        map.save("")
        assertEquals("Пожалуйста, введите название места", latestToast())
        map.save("Дом")
        assertEquals("Данное имя уже используется", latestToast())
        // Neither refused save reached the server: the seeded rule is still the only one.
        assertEquals(1, places(phone).size)

        // The place is removed elsewhere while it is open here.
        map.supportFragmentManager.popBackStackImmediate()
        map.findViewById<RecyclerView>(R.id.places_recycler_view).tapRow(0, R.id.places_item_layout)
        map.waitForTop<PlaceEditorFragment>()
        // The place with id 1 is removed through the API behind the open editor. The editor's
        // delete then fails, shows the error toast and keeps the editor on top.
        app.apiClient.removePlaces(app.userContext.sessionId, ids[0], 1)
        map.click(R.id.place_editor_item_delete)
        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        assertTrue(map.top() is PlaceEditorFragment)
    }

    @Test
    fun withAStrongWifiNearTheWifiListIsOfferedAndTheChosenNetworkIsBound() {
        server.setGeoIp(geoIp.latitude, geoIp.longitude)
        // The location permissions let the editor read both the phone's location and the Wi-Fi
        // scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Two scan results on 2412 MHz, at -50 dBm and -80 dBm; only the first is offered later,
        // so the list holds one row.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:dd:ee:ff", "", -50, 2412),
            ShadowScanResult.newInstance("Far", "11:22:33:44:55:66", "", -80, 2412)))
        val (phone) = seed(tracker("Маша"))
        val map = openMap(phone)
        openPlaces(map)
        map.click(R.id.places_add)
        val editor = map.editor(geoIp)
        // The phone is about 130 m from the place.
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER))
            // Each fix is stamped with the current wall-clock and elapsed-realtime times.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(provider).apply {
                latitude = 55.751; longitude = 37.621; accuracy = 20f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        // Saving before the editor holds a phone location would skip the Wi-Fi step this test
        // needs.
        waitUntil("phone location") { editor.phoneLocation != null }
        map.save("Дача")

        var list: PlacesWiFiListDialogFragment? = null
        waitUntil("wifi list") {
            // The Wi-Fi list is a dialog fragment found by its "wifilist" tag; the wait ends only
            // when its dialog is showing.
            list = map.supportFragmentManager.findFragmentByTag("wifilist") as PlacesWiFiListDialogFragment?
            list?.dialog?.isShowing == true
        }
        val rows = list!!.dialog!!.findViewById<RecyclerView>(R.id.places_wifi_list_recycler)
        assertEquals(1, rows.adapter!!.itemCount)
        rows.tapRow(0, R.id.places_wifi_list_item_card)

        waitUntil("place stored") { places(phone).isNotEmpty() }
        assertEquals("Дача", zone(places(phone).single()).get("name").asString)
        // Choosing the row binds the network to the account. The bound entry stores the scan's
        // SSID as name, its BSSID as wifiId and the place's centre, not the phone's fix, as
        // gpsLatitude.
        val wifi = server.account(phone).getAsJsonArray("homeWifi").single().asJsonObject
        assertEquals("HomeNet", wifi.get("name").asString)
        assertEquals("aa:bb:cc:dd:ee:ff", wifi.get("wifiId").asString)
        assertEquals(geoIp.latitude, wifi.get("gpsLatitude").asDouble, 1e-6)
        waitUntil("back on the list") { map.top() is PlacesFragment }
        // On this path the list returns straight to PlacesFragment and no "created" alert is ever
        // shown.
        assertFalse(ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().any {
            shadowOf(it).message?.startsWith("Место Дача создано.") == true })
    }
}
