/*
 * Drives the notification history screen of the map activity against the test server. Each test
 * seeds an account, logs in, opens the side menu and then the history entry, and checks what the
 * list, the filter dialog, the spinner or the empty label show. Row texts are read by forcing a
 * layout of the RecyclerView, so assertions see the on-screen order rather than the server's
 * order. The filter dialog is opened and confirmed several times within one test, so later checks
 * depend on the filter left by earlier steps.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity

class NotificationHistoryFragmentTest : AppTest() {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own phone and
     * account.
     */
    private val phone = newPhone()

    /** The texts of [list]'s rows, top to bottom, after laying it out. */
    private fun rows(list: RecyclerView, textId: Int): List<String> {
        // Without a measure and layout pass the RecyclerView has created no child views and
        // childCount would be 0; the 1000 by 5000 bounds leave room for every row these tests
        // produce.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        // Children are read in layout order; a row without a [textId] view makes findViewById
        // return null, and the call then fails.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    private fun MapActivity.history() = rows(findViewById(R.id.notification_history_recycler), R.id.notification_item_text)

    @Test
    fun historyListsNewestFirstAndTheFilterNarrowsItByTypeAndTrackerUntilReset() {
        server.seedAccount(JsonParser.parseString(
            """{"phone": "$phone", "password": "secret1", "fio": "Иванов Иван", "trackers": [{"name": "Маша"}, {"name": "Петя"}]}"""
        ).asJsonObject)
        // The entries are 1 hour, 1 minute and 30 minutes old, so newest-first order differs from
        // the order in which they are added.
        val now = System.currentTimeMillis()
        listOf(
            Triple("LOW_BATTERY_LEVEL", "Маша: заряд батареи 10%", now - 3_600_000),
            Triple("ENTERED_TO_ZONE", "Маша прибыла в место Дом", now - 60_000),
            Triple("ENTERED_TO_ZONE", "Петя прибыл в место Школа", now - 1_800_000)
        ).forEach { (type, text, time) -> server.addNotification(phone, type, text).addProperty("timeStamp", time) }
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_notifications) != null }
        map.click(R.id.menu_notifications)
        waitUntil("history") { map.findViewById<RecyclerView>(R.id.notification_history_recycler)?.adapter?.itemCount == 3 }
        // Newest first: the 1-minute-old arrival, then the 30-minute-old arrival, then the
        // 1-hour-old battery entry.
        assertEquals(listOf("Маша прибыла в место Дом", "Петя прибыл в место Школа", "Маша: заряд батареи 10%"), map.history())

        map.click(R.id.notification_history_bar_filter)
        var dialog = alertTitled("Типы оповещений")
        val types = dialog.findViewById<RecyclerView>(R.id.notification_history_filter_types)
        // The type row is found by its label rather than by position. The two zone arrivals that
        // remain afterwards show this label selects ENTERED_TO_ZONE. A missing label gives -1, and
        // getChildAt then returns null.
        val zoneRow = rows(types, R.id.notification_history_type_filter_name).indexOf("Прибытие в место")
        types.getChildAt(zoneRow).performClick()
        dialog.press(BUTTON_POSITIVE)
        // Only the two zone arrivals remain, still newest first; the battery entry is filtered
        // out.
        assertEquals(listOf("Маша прибыла в место Дом", "Петя прибыл в место Школа"), map.history())

        map.click(R.id.notification_history_bar_filter)
        dialog = alertTitled("Типы оповещений")
        val trackers = dialog.findViewById<RadioGroup>(R.id.notification_history_filter_trackers)
        (0 until trackers.childCount).map { trackers.getChildAt(it) as RadioButton }.first { it.text == "Маша" }.performClick()
        dialog.press(BUTTON_POSITIVE)
        // The type and tracker filters combine: of the two zone arrivals, only the chosen
        // tracker's one is left.
        assertEquals(listOf("Маша прибыла в место Дом"), map.history())

        // Маша, the filter's tracker, is renamed: the dialog opens with "all" checked.
        app.userContext.userProfile.trackers.first { it.name == "Маша" }.name = "Маша К."
        // The negative button is pressed and all three entries come back, so after the rename the
        // filter no longer limits the list.
        map.click(R.id.notification_history_bar_filter)
        alertTitled("Типы оповещений").press(BUTTON_NEGATIVE)
        assertEquals(3, map.history().size)
    }

    @Test
    fun aFailedProfileLoadSaysSoAndLeavingWhileTheHistoryLoadsClosesTheSpinner() {
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_notifications) != null }
        val trackers = app.userContext.userProfile.trackers
        app.userContext.userProfile.trackers = null                                  // the profile not loaded yet
        // With the server unreachable and trackers null, opening the history must end in the
        // update-error toast.
        serverDown {
            map.click(R.id.menu_notifications)
            waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        }
        // Leaving returns to the menu, so the history entry can be clicked again below.
        map.click(R.id.notification_history_bar_back)

        app.userContext.userProfile.trackers = trackers
        synchronized(server) {                                                       // the stand-in answers nothing meanwhile
            map.click(R.id.menu_notifications)
            var history: NotificationHistoryFragment? = null
            // The fragment is captured inside the condition because it exists only after the
            // click, and the later assertion needs that same instance.
            waitUntil("spinner") {
                history = map.supportFragmentManager.fragments.filterIsInstance<NotificationHistoryFragment>().firstOrNull()
                history?.loadingDialog?.isShowing == true
            }
            map.click(R.id.notification_history_bar_back)
            // Back was pressed while the load was still pending, and that fragment's spinner must
            // already be closed.
            assertFalse(history!!.loadingDialog.isShowing)
        }
    }

    @Test
    fun anEmptyHistoryShowsTheEmptyLabel() {
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_notifications) != null }
        // The account has no notifications; only the empty label's visibility is checked, and no
        // rows are read.
        map.click(R.id.menu_notifications)
        waitUntil("empty label") { map.findViewById<View>(R.id.notification_history_empty)?.visibility == View.VISIBLE }
    }
}
