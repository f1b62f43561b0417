package ru.obbevan.geoplaner.fragment

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity

/** The map screen (live map and the screens opened over it): a seeded account logged in through the start chain onto it. */
abstract class MapScreenTest : AppTest() {

    /**
     * Every map opened through openMap is kept here so stopPolling can reach its fragments after
     * the test.
     */
    val maps = mutableListOf<MapActivity>()

    /** The live map and an open chat poll on their own threads; stop them so they do not outlive the test. */
    @After
    fun stopPolling() {
        // Only fragments still held by a map's fragment manager are reached. The safe casts skip
        // every other fragment, so a map without a live map or chat stops nothing.
        maps.flatMap { it.supportFragmentManager.fragments }.forEach { (it as? MapNowFragment)?.timer?.cancel(); (it as? ChatFragment)?.updateTimer?.cancel() }
    }

    /**
     * Numbers stay JSON numbers. Any other value is stored as its string, so true becomes "true"
     * and 5L becomes 5.
     */
    fun tracker(name: String, vararg keys: Pair<String, Any>) = JsonObject().apply {
        addProperty("name", name)
        keys.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    /** Seeds an account (password secret1) with these trackers; the first is selected. Returns phone and tracker ids. */
    fun seed(vararg trackers: JsonObject, phone: String = newPhone(), profile: JsonObject.() -> Unit = {}): Pair<String, List<Long>> {
        // The profile block runs last. Any property it adds under an existing name (phone,
        // password, fio, trackers) replaces the value set above.
        val ids = server.seedAccount(JsonObject().apply {
            addProperty("phone", phone)
            addProperty("password", "secret1")
            addProperty("fio", "Иванов Иван")
            add("trackers", JsonArray().apply { trackers.forEach { add(it) } })
            profile()
        }).getAsJsonArray("trackerIds").map { it.asLong }
        return phone to ids
    }

    /** Starts the app with a saved login (and a tapped push's extras, if any) and follows it to the map. */
    fun openMap(phone: String, push: Intent? = null): MapActivity {
        // The map is recorded before it is returned, so stopPolling covers it even when a later
        // assertion fails.
        val map = startLoggedIn(phone, push)
        maps.add(map)
        return map
    }

    /**
     * Null while the container holds no fragment.
     */
    fun MapActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.map_fragment_container)

    inline fun <reified T : Fragment> MapActivity.waitForTop(): T {
        // Waiting first keeps the cast below from failing while a fragment transaction is still
        // pending.
        waitUntil("${T::class.java.simpleName} on top") { top() is T }
        return top() as T
    }

    /** Taps the row at [position] of a list, once it is laid out. */
    fun RecyclerView.tapRow(position: Int, id: Int) {
        // A holder exists only for a row that is bound and laid out. Until then this returns null.
        waitUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
    }

    /**
     * 1e-6 degrees is about 0.11 m of latitude.
     */
    fun assertNear(expected: LatLng, actual: LatLng) {
        assertEquals(expected.latitude, actual.latitude, 1e-6)
        assertEquals(expected.longitude, actual.longitude, 1e-6)
    }
}
