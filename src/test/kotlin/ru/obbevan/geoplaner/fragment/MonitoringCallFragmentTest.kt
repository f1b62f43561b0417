/*
 * Tests the monitoring-call screen, which lists the selected tracker's phone book and, on a row
 * tap, has the server send the watch a makeMonitoringCall command for that number. Helpers build
 * trackers with phone books, read back the target numbers of those commands, and render each row
 * as number, then name.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.obbevan.geoplaner.R

class MonitoringCallFragmentTest : MapScreenTest() {

    private fun withPhoneBook(name: String, vararg entries: Pair<String, String>) = tracker(name).apply {
        add("phoneBook", JsonArray().apply {
            entries.forEach { (who, phone) -> add(JsonObject().apply { addProperty("name", who); addProperty("phone", phone) }) }
        })
    }

    /**
     * Keeps only makeMonitoringCall commands and maps them to their target numbers, so other
     * commands sent to the tracker do not affect the checks.
     */
    private fun calls(trackerId: Long) = server.sentToTracker(trackerId).map { it.asJsonObject }
        .filter { it.get("command").asString == "makeMonitoringCall" }.map { it.get("targetPhone").asString }

    /**
     * Waits for each row's view holder before reading it, then joins number and name with a space.
     */
    private fun RecyclerView.rows(): List<String> = (0 until adapter!!.itemCount).map {
        waitUntil("row $it") { findViewHolderForAdapterPosition(it) != null }
        val row = findViewHolderForAdapterPosition(it)!!.itemView
        row.findViewById<TextView>(R.id.monitoring_call_phonebook_item_number).text.toString() + " " +
                row.findViewById<TextView>(R.id.monitoring_call_phonebook_item_name).text.toString()
    }

    @Test
    fun thePhoneBookIsListedAndATapAsksTheWatchToCallThatNumber() {
        // The middle entry has an empty name and phone and is left out of the list, so row 1 is
        // the third entry.
        val (phone, ids) = seed(withPhoneBook("Маша", "Мама" to "79161112233", "" to "", "Папа" to "79164445566"))
        val map = openMap(phone)
        map.click(R.id.map_now_monitoring_call)
        val list = map.waitForTop<MonitoringCallFragment>().requireView().findViewById<RecyclerView>(R.id.monitoring_call_phonebook)
        assertEquals(listOf("79161112233 Мама", "79164445566 Папа"), list.rows())

        list.tapRow(1, R.id.monitoring_call_phonebook_item_layout)
        waitUntil("call asked") { calls(ids[0]).isNotEmpty() }
        assertEquals(listOf("79164445566"), calls(ids[0]))
    }

    @Test
    fun anotherWatchShowsItsOwnPhoneBookAndAFailedRequestSaysSo() {
        val (phone, ids) = seed(withPhoneBook("Маша", "Мама" to "79161112233"), withPhoneBook("Петя"))
        val map = openMap(phone)
        map.click(R.id.map_now_monitoring_call)
        val list = map.waitForTop<MonitoringCallFragment>().requireView().findViewById<RecyclerView>(R.id.monitoring_call_phonebook)
        assertEquals(1, list.adapter!!.itemCount)

        // Changing the selected tracker reloads the list: the second tracker's empty phone book
        // gives zero rows, and switching back restores one.
        map.setSelectedTracker(ids[1])
        waitUntil("Петя's empty phone book") { list.adapter!!.itemCount == 0 }
        map.setSelectedTracker(ids[0])
        waitUntil("Маша's phone book") { list.adapter!!.itemCount == 1 }

        // An invalid session id makes the call request fail, so the error toast shows and no
        // command reaches the tracker.
        app.userContext.sessionId = "expired"
        list.tapRow(0, R.id.monitoring_call_phonebook_item_layout)
        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        assertEquals(emptyList<String>(), calls(ids[0]))
    }
}
