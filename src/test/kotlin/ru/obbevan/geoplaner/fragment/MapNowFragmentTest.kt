package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.SchoolDTO
import ru.obbevan.geoplaner.net.entity.SendLessonTime
import ru.obbevan.geoplaner.utils.TileProviders

class MapNowFragmentTest : MapScreenTest() {

    /**
     * single() fails the test if the activity holds no MapNowFragment or more than one.
     */
    private fun MapActivity.mapNow(): MapNowFragment =
        supportFragmentManager.fragments.filterIsInstance<MapNowFragment>().single()

    /**
     * Builds a position payload with the fields the server stores; speed is fixed at 4 and no
     * assertion reads it.
     */
    private fun position(lat: Double, lon: Double, accuracy: Int) = JsonObject().apply {
        addProperty("gpsLatitude", lat); addProperty("gpsLongitude", lon); addProperty("accuracy", accuracy)
        addProperty("gpsSpeed", 4)
    }

    @Test
    fun positionsOfTwoTrackersShowAsMarkersAndTheNextPollMovesThemOrSaysNoData() {
        val (phone, ids) = seed(tracker("Маша"), tracker("Петя"))
        server.pushPosition(ids[0], position(59.93, 30.33, 30))
        server.pushPosition(ids[1], position(59.95, 30.31, 40))
        // Set before the map opens so the screen reads it at setup; checked below through the map
        // type and the single tile overlay.
        app.sharedPreferences.edit().putString("map_type", "2gis").apply()
        val now = openMap(phone).mapNow()

        waitUntil("two markers") { now.markers.size == 2 }
        val map = now.googleMap
        assertEquals(setOf("Маша", "Петя"), map.markers.map { it.title }.toSet())
        assertNear(LatLng(59.93, 30.33), now.markers[ids[0]]!!.position)
        assertNear(LatLng(59.95, 30.31), now.markers[ids[1]]!!.position)
        // The accuracy circle and the camera follow the selected tracker.
        assertNear(LatLng(59.93, 30.33), map.circles.single().center)
        assertEquals(30.0, map.circles.single().radius, 0.0)
        assertNear(LatLng(59.93, 30.33), map.cameraPosition.target)
        assertEquals(17f, map.cameraPosition.zoom)
        // The chosen 2GIS tiles replace the base map.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType)
        assertEquals(TileProviders.DOUBLEGIS_TILES.provider, map.tileOverlays.single().tileProvider)

        // The second tracker moves, and the first gets a 0,0 fix with accuracy 0. The assertions
        // show that this fix counts as no data: the snackbar appears and only the second tracker's
        // marker remains.
        server.pushPosition(ids[1], position(59.96, 30.30, 40))
        server.pushPosition(ids[0], position(0.0, 0.0, 0))
        // A 25000 ms timeout gives the screen time to reach its next poll.
        waitUntil("next poll", 25000) { now.markers[ids[1]]?.position == LatLng(59.96, 30.30) }
        waitUntil("no data") {
            now.snackbar?.view?.findViewById<TextView>(R.id.snackbar_text)?.text == "Нет данных от часов-телефона"
        }
        assertEquals(listOf("Петя"), map.markers.map { it.title })
    }

    @Test
    fun heartsPlusAndMinusChangeTheCountOnTheServerAndPlusOn99WrapsTo1() {
        // Starting at 98 lets three taps cover a step, the wrap and a decrement: 98+1=99, 99+1
        // wraps to 1, then 1−1=0.
        val (phone, ids) = seed(tracker("Маша", "heartsCount" to 98))
        val map = openMap(phone)
        // Reads the count from the server profile, so each step checks the stored value as well as
        // the label.
        fun hearts() = server.profile(phone).getAsJsonArray("trackers")[0].asJsonObject.get("heartsCount").asInt
        fun tap(button: Int, expected: Int) {
            map.click(R.id.map_now_like)
            map.click(button)
            waitUntil("$expected hearts") { map.textOf(R.id.map_now_like_count) == "$expected" }
            assertEquals(expected, hearts())
        }
        waitUntil("count") { map.textOf(R.id.map_now_like_count) == "98" }
        tap(R.id.map_now_like_plus, 99)
        tap(R.id.map_now_like_plus, 1)
        tap(R.id.map_now_like_minus, 0)
    }

    @Test
    fun callButtonDialsTheTrackerAndChatAndMonitoringCallOpenTheirScreens() {
        val (phone) = seed(tracker("Маша", "mobilePhoneNumber" to "79001234567"))
        val map = openMap(phone)
        map.click(R.id.map_now_call_obbevan)
        // Drains started activities until one has ACTION_DIAL, skipping those from the start
        // chain; the sequence ends on null, so first() fails if no dial intent was started.
        val dial = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        // The stored number has no plus sign; the dial URI carries one.
        assertEquals("tel:+79001234567", dial.data.toString())

        map.click(R.id.map_now_chat)
        map.waitForTop<ChatFragment>()
        // Popping the chat returns to the map, so the monitoring-call button is on screen again.
        map.supportFragmentManager.popBackStackImmediate()
        map.click(R.id.map_now_monitoring_call)
        map.waitForTop<MonitoringCallFragment>()
    }

    @Test
    fun aTappedPushOpensItsScreenOnceAndAnUnknownOneOpensTheHistory() {
        val (phone, ids) = seed(tracker("Маша"), tracker("Петя"))
        fun push(message: String, vararg extras: Pair<String, String>) = Intent().apply {
            putExtra("notification_message", message)
            extras.forEach { (k, v) -> putExtra(k, v) }
        }
        openMap(phone, push("Поступило новое сообщение от службы поддержки")).waitForTop<SupportFragment>()
        // The saved message is emptied once handled, which keeps the same push from opening its
        // screen again on the next start.
        assertEquals("", app.sharedPreferences.getString("notification_message", null))

        // A battery push names a tracker, and that name picks whose settings open, here the second
        // tracker, checked by the trackerid argument.
        openMap(phone, push("Петя: минимальный заряд батареи")).waitForTop<TrackerSettingsFragment>().let {
            assertEquals(ids[1], it.requireArguments().getLong("trackerid"))
        }
        val renamed = openMap(phone, push("Вася: минимальный заряд батареи"))         // no tracker of that name now
        // With no tracker of that name no screen is pushed; waiting for the loading dialog to
        // close makes sure setup has finished before checking the top.
        waitUntil("map set up") { !renamed.loadingDialog.isShowing }
        assertTrue(renamed.top() is MapNowFragment)
        openMap(phone, push("Ваш баланс менее 10 рублей")).waitForTop<PaymentFragment>()

        // With pushType and trackerId the chat opens, and that tracker also becomes the selected
        // one on the server.
        openMap(phone, push("Петя: пришло новое аудио сообщение", "pushType" to "NEW_AUDIO_MSG", "trackerId" to "${ids[1]}"))
            .waitForTop<ChatFragment>()
        waitUntil("Петя selected") { server.profile(phone).getAsJsonObject("selectedTracker").get("trackerId").asLong == ids[1] }

        // Any other message falls back to the notification history; a later start without extras
        // must land on the live map.
        openMap(phone, push("Часы-телефон покинули место Школа")).waitForTop<NotificationHistoryFragment>()
        val plain = openMap(phone)
        waitUntil("map set up") { !plain.loadingDialog.isShowing }
        assertTrue(plain.top() is MapNowFragment)
    }

    @Test
    fun aSchoolPushOpensTheLessonsOfItsCourseOrSaysItFailed() {
        val (phone, ids) = seed(tracker("Маша"))
        // The tracker is not yet enrolled in this course, so the first school push ends in the
        // error toast.
        val courseId = server.addCourse(JsonObject().apply {
            addProperty("course", "Английский"); addProperty("courseInfo", "Слова"); addProperty("courseWeekCount", 1)
        }, null, null)
        fun push() = Intent().apply {
            putExtra("notification_message", "Маше отправлено задание")
            putExtra("pushType", "SCHOOL"); putExtra("trackerId", "${ids[0]}"); putExtra("courseId", "$courseId")
        }
        openMap(phone, push())
        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }

        // Enrols the tracker through the API with one lesson slot, after which the same push opens
        // the course's lessons.
        val sid = app.apiClient.startSession(phone, "secret1")
        app.apiClient.studentToSchool(sid, SchoolDTO().apply {
            trackerId = ids[0]; idCourse = courseId
            sendLessonTime = listOf(SendLessonTime().apply { dayOfWeek = 2; hourOfDay = 18 })
        })
        val lesson = openMap(phone, push()).waitForTop<LessonFragment>()
        assertEquals(courseId, lesson.course!!.idCourse)
        assertTrue(lesson.scrollToLast)
        // The saved courseId key is gone once the push has been handled.
        assertTrue(!app.sharedPreferences.contains("courseId"))
    }

    @Test
    fun aPausedTrackerPromptsToResumeServiceOrToPayTheDebt() {
        // A balance of 0 leads to the resume question; the negative balance seeded below leads to
        // the debt message instead.
        val (phone, ids) = seed(tracker("Маша", "status" to "PAUSED")) { addProperty("prfBalance", 0) }
        val map = openMap(phone)
        val resume = alertTitled("Оказание телематических услуг приостановлено")
        assertEquals("Хотите ли Вы возобновить обслуживание?", shadowOf(resume).message.toString())
        // Confirming resumes service: a toast, status ACTIVATED on the server and the balance
        // shown on the map.
        resume.press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("resumed toast") { latestToast() == "Обслуживание часов-телефона возобновлено" }
        assertEquals("ACTIVATED", server.profile(phone).getAsJsonArray("trackers")[0].asJsonObject.get("status").asString)
        assertTrue(map.shownBalance)

        // A debt of −150.5 appears in the message as 150.5 without the sign.
        val (debtor) = seed(tracker("Петя", "status" to "PAUSED")) { addProperty("prfBalance", -150.5) }
        val debtorMap = openMap(debtor)
        val debt = alertTitled("Оказание телематических услуг приостановлено")
        assertTrue(shadowOf(debt).message.toString().startsWith("У вас имеется задолженность 150.5 рублей."))
        // On the debt dialog the negative button opens payment.
        debt.press(DialogInterface.BUTTON_NEGATIVE)
        debtorMap.waitForTop<PaymentFragment>()
    }
}
