/*
 * Checks the history screen end to end. Three fixes for one tracker are pushed for yesterday, the
 * map is opened and switched to history, and the empty-period toast for today is checked. Then
 * yesterday is picked in the date picker. The test confirms that the markers sit on the fixes in
 * time order and that each consecutive pair is joined by its own line. It also checks that the
 * date label shows the chosen day and that marker alpha follows the camera zoom.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.obbevan.geoplaner.R
import java.util.Calendar

class HistoryFragmentTest : MapScreenTest() {

    @Test
    fun aDayWithPositionsDrawsTheRouteThroughThemInOrderAndADayWithoutSaysSo() {
        val (phone, ids) = seed(tracker("Маша"))
        // Yesterday in the 10 o'clock hour; the fixes lie 0, 300 000 and 600 000 ms (up to 10
        // minutes) after it, so all three fall on that one day.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 10) }
        val points = listOf(LatLng(59.930, 30.330), LatLng(59.935, 30.340), LatLng(59.940, 30.335))
        // Fed out of order: the route follows the time of each fix.
        server.pushPosition(ids[0], points[2].latitude, points[2].longitude, day.timeInMillis + 600_000)
        server.pushPosition(ids[0], points[0].latitude, points[0].longitude, day.timeInMillis)
        server.pushPosition(ids[0], points[1].latitude, points[1].longitude, day.timeInMillis + 300_000)

        val map = openMap(phone)
        map.click(R.id.map_nav_history)
        val history = map.waitForTop<HistoryFragment>()
        // The screen opens on today, for which nothing was pushed, so the empty-period toast must
        // show before any date is picked.
        waitUntil("empty today") { latestToast() == "За выбранный Вами период данные отсутствуют" }

        map.click(R.id.history_date_layout)
        // The picker is a library DialogFragment found by the tag Datepickerdialog; the test waits
        // until its inner dialog is showing before touching it.
        waitUntil("date picker") { map.fragmentManager.findFragmentByTag("Datepickerdialog")?.let { (it as DatePickerDialog).dialog?.isShowing } == true }
        // The inner dialog is cast to the platform DatePickerDialog so the day can be set with
        // updateDate and confirmed with the positive button.
        val dialog = (map.fragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog).dialog as android.app.DatePickerDialog
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.press(DialogInterface.BUTTON_POSITIVE)

        // Three points give two segments, points[0]→points[1] and points[1]→points[2], so two
        // lines mean the route is drawn.
        waitUntil("route") { history.historyLines.size == 2 }
        assertEquals(points, history.historyMarkers.map { it.position })
        assertEquals(listOf(points[0], points[1]), history.historyLines[0].points)
        assertEquals(listOf(points[1], points[2]), history.historyLines[1].points)
        // Only the zero-padded day (first two characters) and the year (last four) are checked,
        // leaving the middle of the label free.
        assertEquals(String.format("%02d", day.get(Calendar.DAY_OF_MONTH)), map.textOf(R.id.history_date).take(2))
        assertEquals("${day.get(Calendar.YEAR)}", map.textOf(R.id.history_date).takeLast(4))

        // The dots hide when zoomed out below 15 and show again when zoomed in.
        history.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], 12f))
        assertEquals(listOf(0f, 0f, 0f), history.historyMarkers.map { it.alpha })
        history.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], 16f))
        assertEquals(listOf(1f, 1f, 1f), history.historyMarkers.map { it.alpha })
    }
}
