/*
 * Tests for a watch's alarm list, opened from its settings screen. openAlarms seeds a tracker of
 * model OBBEVAN_X with the given alarms, opens the list and waits until every row is laid out.
 * Rows are reached as RecyclerView children, and savedAlarms reads back the server's copy as time,
 * schedule and on-state triples. The tests cover adding an alarm through the time picker and day
 * toggles and saving it, rebinding a row to another alarm, and switch and delete actions that
 * reach the server without the save button.
 */
package ru.obbevan.geoplaner.fragment

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.AlarmItemAdapter
import ru.obbevan.geoplaner.picker.TimePickerDialogFragment

class AlarmsFragmentTest : TrackerScreenTest() {

    /**
     * Each triple gives time, schedule and on state, written into the seeded tracker as the JSON
     * fields time, schedule and isOn.
     */
    private fun openAlarms(vararg alarms: Triple<String, String?, Boolean>): AlarmsFragment {
        seed(json("model" to "OBBEVAN_X", "alarms" to JsonArray().apply {
            alarms.forEach { (time, days, on) -> add(json("time" to time, "schedule" to days, "isOn" to on)) }
        }))
        openSettings()
        map.click(R.id.tracker_settings_alarms_layout)
        // Waiting until childCount equals the alarm count makes row(i) valid for every seeded
        // alarm; with no alarms it waits for an empty list.
        waitUntil("alarms") { top() is AlarmsFragment && rows().adapter != null && rows().childCount == alarms.size }
        return top() as AlarmsFragment
    }

    private fun rows() = map.findViewById<RecyclerView>(R.id.alarms_recycler_view)
    /**
     * The index is a position among laid-out child views, which matches the adapter position only
     * while all rows fit on screen, as with the two rows used here.
     */
    private fun row(i: Int): View = rows().getChildAt(i)

    /**
     * asString and asBoolean are applied to each field, so every saved alarm must carry a time, a
     * schedule and isOn for this to succeed.
     */
    private fun savedAlarms(): List<Triple<String, String, Boolean>> = onServer().getAsJsonArray("alarms").map {
        it.asJsonObject.let { a -> Triple(a.get("time").asString, a.get("schedule").asString, a.get("isOn").asBoolean) }
    }

    @Test
    fun newAlarmWithItsTimeAndDaysIsSaved() {
        val alarms = openAlarms()
        // With no alarms seeded, the empty-state layout is visible before anything is added.
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.alarms_empty_layout).visibility)
        map.click(R.id.alarms_add)
        waitUntil("new row") { rows().childCount == 1 }
        // A freshly added row starts at 08:00.
        assertEquals("08:00", row(0).findViewById<TextView>(R.id.alarm_item_time).text.toString())

        row(0).findViewById<View>(R.id.alarm_item_time).performClick()
        // The picker is a child fragment tagged timePicker and appears asynchronously, so the test
        // waits for it before taking its dialog.
        waitUntil("time picker") { alarms.childFragmentManager.findFragmentByTag("timePicker") != null }
        val picker = (alarms.childFragmentManager.findFragmentByTag("timePicker") as TimePickerDialogFragment).dialog as TimePickerDialog
        picker.updateTime(7, 30)
        // The positive button hands the set time back to the row, which shows 7 and 30 zero-padded
        // as 07:30.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("07:30", row(0).findViewById<TextView>(R.id.alarm_item_time).text.toString())
        row(0).findViewById<View>(R.id.alarm_item_day_1).performClick()
        row(0).findViewById<View>(R.id.alarm_item_day_3).performClick()

        map.click(R.id.alarms_save)
        waitUntil("saved and closed") { latestToast() == "Будильники сохранены." && top() is TrackerSettingsFragment }
        // One alarm is saved, switched on, and its schedule string reflects the two day taps.
        assertEquals(listOf(Triple("07:30", "1101110", true)), savedAlarms())
    }

    @Test
    fun aReboundRowShowsOnlyItsAlarmsDaysAndAnAlarmWithoutDaysTakesATap() {
        val alarms = openAlarms(Triple("08:00", "1111111", true), Triple("09:15", null, true))
        // As a recycled row: the every-day alarm's row takes the alarm without days, shown with the default days.
        (rows().adapter as AlarmItemAdapter).bindViewHolder(rows().getChildViewHolder(row(0)) as AlarmItemAdapter.AlarmItemHolder, 1)
        // createdFromResId shows which drawable resource the day button's background came from; it
        // must follow the alarm just bound, not stay from the every-day alarm bound first.
        assertEquals(R.drawable.background_rounded_gray, shadowOf(row(0).findViewById<View>(R.id.alarm_item_day_1).background).createdFromResId)
        row(1).findViewById<View>(R.id.alarm_item_day_1).performClick()
        // Tapping a day on the alarm that had no schedule writes a full seven-character schedule
        // into the fragment's alarm list.
        assertEquals("1111110", alarms.alarms!![1].schedule)
    }

    @Test
    fun switchAndDeleteAreSavedAtOnce() {
        openAlarms(Triple("08:00", "0111110", true), Triple("09:15", "1000001", false))
        row(0).findViewById<View>(R.id.alarm_item_state).performClick()
        // The switch click saves at once; the server is polled because the save completes
        // asynchronously.
        waitUntil("switched off") { !savedAlarms()[0].third }
        // The other alarm is saved unchanged.
        assertEquals(Triple("09:15", "1000001", false), savedAlarms()[1])

        row(1).findViewById<View>(R.id.alarm_item_delete).performClick()
        waitUntil("one deleted") { savedAlarms().size == 1 }
        // The remaining alarm keeps the switched-off state from the earlier save.
        assertEquals(Triple("08:00", "0111110", false), savedAlarms()[0])
        // The list must relayout before row 0 is tapped again, or the view could still belong to
        // the removed row.
        waitUntil("relaid") { rows().childCount == 1 }
        row(0).findViewById<View>(R.id.alarm_item_delete).performClick()
        waitUntil("all deleted") { savedAlarms().isEmpty() }
        // Deleting the last alarm brings back the empty-state layout.
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.alarms_empty_layout).visibility)
    }

    @Test
    fun aSwitchDraggedOffIsKeptWhenAnotherRowIsDeleted() {
        openAlarms(Triple("08:00", "0111110", true), Triple("09:15", "1000001", false))
        row(0).findViewById<SwitchCompat>(R.id.alarm_item_state).isChecked = false   // a drag sets it without a click
        // Deleting the other row saves the whole list, which must carry the state the switch now
        // shows rather than the state last saved.
        row(1).findViewById<View>(R.id.alarm_item_delete).performClick()
        waitUntil("one deleted") { savedAlarms().size == 1 }
        assertEquals(Triple("08:00", "0111110", false), savedAlarms()[0])
    }
}
