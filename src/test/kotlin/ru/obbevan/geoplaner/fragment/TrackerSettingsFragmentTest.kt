/*
 * Drives TrackerSettingsFragment the way a user reaches it and checks each settings row against
 * what the test server stores. TrackerScreenTest seeds an account through seed, which sets phone
 * and trackerId. openSettings logs in with that phone, so seed must run first. onServer and sent
 * then read the server state for that same trackerId. Every MapActivity started is recorded so the
 * @After hook can cancel its map polling. TrackerSettingsFragmentTest covers display formatting,
 * renaming, colour and frame saving, photos, status changes, switches, watch commands and blocking
 * the school card. Actions go through clicks and dialog helpers and are awaited with waitUntil.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.yandex.metrica.YandexMetrica
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Opens the settings of a seeded tracker the way a user does: saved login, menu, the settings icon. */
abstract class TrackerScreenTest : AppTest() {
    /**
     * Every MapActivity started by openSettings, so stopPolling can reach the fragments of each
     * one.
     */
    private val maps = mutableListOf<MapActivity>()
    lateinit var phone: String
    /**
     * Stays 0 until seed stores the id of the first seeded tracker.
     */
    var trackerId = 0L
    lateinit var map: MapActivity
    lateinit var settings: TrackerSettingsFragment

    /** The live map polls on a timer thread; stop it so it does not outlive the test. */
    @After
    fun stopPolling() {
        // The safe call skips a MapNowFragment whose timer was never created.
        maps.flatMap { it.supportFragmentManager.fragments }.filterIsInstance<MapNowFragment>().forEach { it.timer?.cancel() }
    }

    /** An account (password secret1) with these trackers (ProfileTrackerDTO keys; the first is opened) and profile keys. */
    fun seed(vararg trackers: JsonObject, profile: JsonObject = JsonObject()): Long {
        phone = newPhone()
        val spec = profile.deepCopy().apply {
            addProperty("phone", phone)
            addProperty("password", "secret1")
            addProperty("fio", "Иванов Иван")
            add("trackers", JsonArray().apply { trackers.forEach { add(it) } })
        }
        trackerId = server.seedAccount(spec).getAsJsonArray("trackerIds")[0].asLong
        return trackerId
    }

    /**
     * Builds a Gson object. Numbers and booleans keep their JSON types, for example "batteryLevel"
     * to 87 becomes the number 87. JsonElements are nested as they are, and anything else is
     * stored as its string. A null value goes through addProperty with a null string, which Gson
     * stores as JSON null.
     */
    fun json(vararg keys: Pair<String, Any?>) = JsonObject().apply {
        for ((k, v) in keys) when (v) {
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            is com.google.gson.JsonElement -> add(k, v)
            else -> addProperty(k, v?.toString())
        }
    }

    fun openSettings(): TrackerSettingsFragment {
        // A user who already answered the map's permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        map = startLoggedIn(phone).also { maps.add(it) }
        map.click(R.id.map_nav_menu)
        // The menu click is only safe once MenuFragment is resumed, so its rows exist.
        waitUntil("menu") { (top() as? MenuFragment)?.isResumed == true }
        map.click(R.id.menu_tracker_settings)
        // view is null until the fragment creates it. A non-empty name field means the tracker
        // data has been bound, not just the layout inflated.
        waitUntil("settings") { (top() as? TrackerSettingsFragment)?.view?.let { text(R.id.tracker_settings_name).isNotEmpty() } == true }
        settings = top() as TrackerSettingsFragment
        return settings
    }

    /**
     * The fragment currently shown in the map's container, used to tell which screen is on top.
     */
    fun top() = map.supportFragmentManager.findFragmentById(R.id.map_fragment_container)

    fun text(id: Int): String = map.findViewById<TextView>(id).text.toString()
    fun shown(id: Int): Boolean = map.findViewById<View>(id).visibility == View.VISIBLE

    /** The tracker as the server holds it now. */
    fun onServer(): JsonObject = server.profile(phone).getAsJsonArray("trackers")
        .map { it.asJsonObject }.first { it.get("trackerId").asLong == trackerId }

    /** Waits for a shown AlertDialog whose message is [message]. */
    fun alertSaying(message: String): AlertDialog {
        var found: AlertDialog? = null
        waitUntil("dialog saying '$message'") {
            // lastOrNull picks the most recently shown matching dialog, so an older dialog with
            // the same message is skipped.
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && shadowOf(it).message?.toString() == message }
            found != null
        }
        return found!!
    }

    /** Picks item [index] of the list dialog titled [title]. */
    fun choose(title: String, index: Int) {
        // Idling the main looper runs the item's click handler before choose returns, so the next
        // step sees its effect.
        shadowOf(alertTitled(title)).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Command names in the order the server recorded them for this tracker.
     */
    fun sent(): List<String> = server.sentToTracker(trackerId).map { it.asJsonObject.get("command").asString }
}

class TrackerSettingsFragmentTest : TrackerScreenTest() {

    private fun click(id: Int) = map.click(id)

    @Test
    fun settingsShowTheTrackerAsTheServerHoldsIt() {
        // Worked values: 79161234567 is shown as "+7 916 123-45-67", a gpsUpdateInterval of 120
        // seconds as "2 мин", and a batteryLevel of 87 as "87%". The OBBEVAN_X model shows the
        // dialer and reboot rows and hides the pedometer and school-card rows.
        seed(json("name" to "Маша", "model" to "OBBEVAN_X", "mobilePhoneNumber" to "79161234567", "batteryLevel" to 87,
            "status" to "PAUSED", "gpsUpdateInterval" to 120, "dialingState" to true, "soundProfile" to "RING"))
        openSettings()
        assertEquals("Маша", text(R.id.tracker_settings_name))
        assertEquals("+7 916 123-45-67", text(R.id.tracker_settings_phone_number))
        assertEquals("87%", text(R.id.tracker_settings_charge))
        assertEquals("Приостановлен", text(R.id.tracker_settings_status))
        assertEquals("2 мин", text(R.id.tracker_settings_gps_update))
        assertEquals("Звонок", text(R.id.tracker_settings_sound_profile))
        assertTrue(map.findViewById<Switch>(R.id.tracker_settings_dialer).isChecked)
        assertTrue(shown(R.id.tracker_settings_dialer_layout))
        assertFalse(shown(R.id.tracker_settings_pedometer_layout))
        assertFalse(shown(R.id.tracker_settings_moskv_layout))
        assertTrue(shown(R.id.tracker_settings_reboot))
    }

    @Test
    fun braceletShowsItsIdentifierAndHidesTheWatchRows() {
        // For the OBBEVAN_P model the phone field holds an identifier, which is shown as stored
        // rather than formatted as a phone number.
        seed(json("model" to "OBBEVAN_P", "mobilePhoneNumber" to "0042137"))
        openSettings()
        assertEquals("Идентификатор браслета", text(R.id.txt_phone_number_header))
        assertEquals("0042137", text(R.id.tracker_settings_phone_number))
        for (id in listOf(R.id.linear_battery_settings, R.id.tracker_settings_phonebook_layout, R.id.tracker_settings_gps_update_layout,
                R.id.tracker_settings_alarms_layout, R.id.tracker_settings_pedometer_layout, R.id.tracker_settings_reboot,
                R.id.tracker_settings_send_cr, R.id.tracker_settings_find_obbevan, R.id.tracker_settings_shutdown))
            // The resource entry name is the assertion message, so a failure names the row that is
            // still visible.
            assertFalse(map.resources.getResourceEntryName(id), shown(id))
        assertTrue(shown(R.id.tracker_settings_status_layout))
    }

    @Test
    fun renameRefusesAnEmptyNameAndSavesANewOne() {
        seed(json("name" to "Маша"))
        openSettings()
        fun rename(name: String) {
            click(R.id.tracker_settings_name)
            val dialog = alertTitled("Введите новое имя")
            firstEditText(dialog.window!!.decorView)!!.setText(name)
            dialog.press(DialogInterface.BUTTON_POSITIVE)
        }
        // A whitespace-only name is refused with a toast and nothing is saved; the next rename
        // must reach both the server and the screen.
        rename("  ")
        assertEquals("Пожалуйста, введите новое имя для трекера", latestToast())
        rename("Даша")
        waitUntil("name saved") { onServer().get("name").asString == "Даша" && text(R.id.tracker_settings_name) == "Даша" }
    }

    @Test
    fun colourAndFrameAreSavedTogetherAfterThePause() {
        seed(json("color" to "GREEN", "frame" to "SIMPLE"))
        openSettings()
        // Per the final wait, colour button 1 is RED and frame page 3 is DOG.
        click(R.id.tracker_settings_color_1)
        map.findViewById<ViewPager>(R.id.tracker_settings_frames).currentItem = 3
        // About one second of looper and wall time passes without a save; the next assertion
        // proves both values are still the old ones before the delayed combined save arrives.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        assertEquals("GREEN" to "SIMPLE", onServer().let { it.get("color").asString to it.get("frame").asString })
        waitUntil("colour and frame saved") {
            onServer().get("color").asString == "RED" && onServer().get("frame").asString == "DOG"
        }
    }

    @Test
    fun photoFromTheGalleryOrTheCameraIsUploadedAndCanBeRemoved() {
        seed(json("name" to "Маша"))
        openSettings()
        // Tapping the first frame page opens the photo dialogs.
        fun tapFrame() = map.findViewById<ViewPager>(R.id.tracker_settings_frames).getChildAt(0).performClick()
        tapFrame()
        // Item 1 takes the gallery path; the result below delivers the picked content URI.
        choose("Фото", 1)
        val picked = Uri.parse("content://media/external/images/media/7")
        // A real 300x200 PNG, so the fragment can decode and upload it.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(map.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        // Answers the activity the fragment started for a result, as a gallery app returning its
        // pick would.
        shadowOf(map).receiveResult(shadowOf(map).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil("photo saved") { latestToast() == "Фото обновлено" }
        assertFalse(onServer().get("image64x64").isJsonNull)

        // A camera app writes its shot where the app asks it to.
        val camera = ComponentName("camera", "camera.Shot")
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the camera intent resolve inside
        // the test.
        shadowOf(map.packageManager).addActivityIfNotPresent(camera)
        shadowOf(map.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Clearing toasts keeps the gallery upload's "Фото обновлено" from satisfying the camera
        // wait.
        ShadowToast.reset()
        tapFrame()
        // Once a photo exists the frame tap first offers an action list: item 0 replaces the photo
        // and item 1 removes it.
        choose("Выберите действие", 0)
        choose("Фото", 0)
        val shot = shadowOf(map).nextStartedActivityForResult.intent
        // The shot is written to the URI the fragment passed in EXTRA_OUTPUT, and the result
        // carries no data, so the fragment must read the photo from that URI.
        map.contentResolver.openOutputStream(shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(png.toByteArray()) }
        shadowOf(map).receiveResult(shot, Activity.RESULT_OK, null)
        waitUntil("camera photo saved") { latestToast() == "Фото обновлено" }

        tapFrame()
        choose("Выберите действие", 1)
        waitUntil("photo removed") { latestToast() == "Фото удалено" }
        // Either an absent key or a JSON null counts as removed.
        assertFalse(onServer().has("image64x64") && !onServer().get("image64x64").isJsonNull)
    }

    @Test
    fun resumePauseWithAReasonAndDeactivate() {
        // From PAUSED, item 0 of the status list resumes the tracker. From ACTIVATED, a tap asks
        // for confirmation and then a reason; reason 0 is reported to YandexMetrica as "summer
        // holidays". Item 1 with reason 2 deactivates, reports "broke" and closes the settings
        // screen.
        seed(json("status" to "PAUSED"))
        openSettings()
        click(R.id.tracker_settings_status_layout)
        choose("Изменить статус", 0)
        waitUntil("resumed") { text(R.id.tracker_settings_status) == "Активен" }
        assertEquals("ACTIVATED", onServer().get("status").asString)

        click(R.id.tracker_settings_status_layout)
        alertTitled("Приостановить обслуживание?").press(DialogInterface.BUTTON_POSITIVE)
        choose("Почему Вы хотите приостановить обслуживание?", 0)
        waitUntil("paused") { text(R.id.tracker_settings_status) == "Приостановлен" }
        assertEquals("PAUSED", onServer().get("status").asString)
        assertEquals("summer holidays", YandexMetrica.reportedProfiles.last().updates.single { it.key == "Причины приостановки" }.value)

        click(R.id.tracker_settings_status_layout)
        choose("Изменить статус", 1)
        choose("Почему Вы хотите деактивировать часы-телефон?", 2)
        waitUntil("deactivated and closed") { onServer().get("status").asString == "DEACTIVATED" && top() !is TrackerSettingsFragment }
        assertEquals("broke", YandexMetrica.reportedProfiles.last().updates.single().value)
    }

    @Test
    fun deactivationIsRefusedWhenTheBalanceDoesNotCoverTheMonth() {
        // A second, ACTIVATED tracker and a balance of 100 are the case in which the test expects
        // deactivation to be refused. Status stays PAUSED and the settings screen stays open.
        seed(json("status" to "PAUSED"), json("status" to "ACTIVATED"), profile = json("prfBalance" to 100))
        openSettings()
        click(R.id.tracker_settings_status_layout)
        choose("Изменить статус", 1)
        choose("Почему Вы хотите деактивировать часы-телефон?", 0)
        waitUntil("refusal") { latestToast()?.startsWith("Часы-телефон не могут быть деактивированы") == true }
        assertEquals("PAUSED", onServer().get("status").asString)
        assertTrue(top() is TrackerSettingsFragment)
    }

    @Test
    fun gpsIntervalDialerAndSoundProfileAreSaved() {
        // Starting at 60 seconds, item 0 sets 30, shown as "30 сек". Turning the dialer off also
        // sends appLockRequest to the watch. Sound item 3 is MUTE.
        seed(json("model" to "OBBEVAN_X", "gpsUpdateInterval" to 60, "dialingState" to true, "soundProfile" to "RING"))
        openSettings()
        click(R.id.tracker_settings_gps_update_layout)
        choose("Выберите частоту обновления GPS", 0)
        waitUntil("interval") { onServer().get("gpsUpdateInterval").asLong == 30L && text(R.id.tracker_settings_gps_update) == "30 сек" }

        click(R.id.tracker_settings_dialer)
        waitUntil("dialer off") { !onServer().get("dialingState").asBoolean }
        assertEquals("appLockRequest", sent().last())

        click(R.id.tracker_settings_sound_profile_layout)
        choose("Выберите режим звонка", 3)
        waitUntil("sound") { onServer().get("soundProfile").asString == "MUTE" && text(R.id.tracker_settings_sound_profile) == "Без звука" }
    }

    @Test
    fun pedometerSwitchIsSavedAndGoesBackWhenTheServerFails() {
        // The T800 model is one that shows the pedometer row.
        seed(json("model" to "T800", "pedometerState" to false))
        openSettings()
        val pedometer = map.findViewById<Switch>(R.id.tracker_settings_pedometer)
        assertTrue(shown(R.id.tracker_settings_pedometer_layout))
        pedometer.performClick()
        waitUntil("pedometer on") { onServer().get("pedometerState").asBoolean }

        // An invalid session makes the next save fail. The switch must go back to checked,
        // matching the server, which still holds true.
        app.userContext.sessionId = "expired"
        pedometer.performClick()
        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных") == true }
        waitUntil("switch back") { pedometer.isChecked }
        assertTrue(onServer().get("pedometerState").asBoolean)
    }

    @Test
    fun findCrRebootAndShutdownReachTheWatchAndConfirm() {
        // Find and force-position commands each end in an info alert only. Reboot and shutdown ask
        // for confirmation first. The shutdown title includes a leading newline, so it is matched
        // exactly. The four commands must reach the server in click order.
        seed(json("model" to "OBBEVAN_X"))
        openSettings()
        click(R.id.tracker_settings_find_obbevan)
        alertSaying("Часы подадут звуковой сигнал в течение нескольких минут.").press(DialogInterface.BUTTON_POSITIVE)
        click(R.id.tracker_settings_send_cr)
        alertSaying("В течение двух минут часы будут обновлять местоположение каждые 10 секунд.").press(DialogInterface.BUTTON_POSITIVE)
        click(R.id.tracker_settings_reboot)
        alertTitled("Перезагрузка").press(DialogInterface.BUTTON_POSITIVE)
        alertSaying("Часы будут перезагружены в течение нескольких минут.").press(DialogInterface.BUTTON_POSITIVE)
        click(R.id.tracker_settings_shutdown)
        alertTitled("\nВыключить трекер?").press(DialogInterface.BUTTON_POSITIVE)
        alertSaying("Часы будут выключены в течение нескольких минут.")
        assertEquals(listOf("findObbevan", "sendForcePlace", "rebootTracker", "shutdownTracker"), sent())
    }

    @Test
    fun schoolCardBlockUsesTheIsppLoginPhoneAndClearsTheContract() {
        // A separate ISPP login with one child on contract 77. registerSmartWatch with UID 5551
        // and print number 880001 gives the watch a card. Blocking then sets that card's state and
        // removes isppContractId from the tracker. A second tap opens the activation wizard; its
        // list is laid out so its first child can be clicked.
        val isppPhone = newPhone()
        server.setItekoData(isppPhone, JsonObject().apply {
            add("children", JsonArray().apply { add(json("firsName" to "Маша", "contractID" to 77, "cardInfo" to JsonArray())) })
        })
        app.apiClient.requestItekoToken(isppPhone)
        val token = server.lastItekoToken(isppPhone)
        app.apiClient.registerSmartWatch(isppPhone, token, 77, 5551, 880001)
        seed(json("model" to "OBBEVAN_X", "trackerUID" to 5551, "trackerPrintNum" to 880001, "deviceId" to 880001, "isppContractId" to 77),
            profile = json("isppToken" to token, "isppLoginPhone" to isppPhone))
        openSettings()
        assertEquals("Активирован", text(R.id.tracker_settings_moskv))
        click(R.id.tracker_settings_moskv_layout)
        alertSaying("Вы действительно хотите деактивировать услугу «Москвёнок»?").press(DialogInterface.BUTTON_POSITIVE)
        alertSaying("Московенок был успешно деактивирован")
        waitUntil("contract cleared") { !onServer().has("isppContractId") && text(R.id.tracker_settings_moskv) == "Не активирован" }
        assertEquals("заблокирована", app.apiClient.getItekoChildrenList(isppPhone, token).single().cardInfo.single().state)

        click(R.id.tracker_settings_moskv_layout)                                  // the wizard again, on the main screen
        waitUntil("child list") { top() is MoskvActivationFragment && shown(R.id.moskv_activation_selection_stage) }
        map.findViewById<RecyclerView>(R.id.moskv_activation_selection_stage_children_list).apply { measure(0, 0); layout(0, 0, 600, 2000) }
            .getChildAt(0).performClick()
        waitUntil("result stage") { shown(R.id.moskv_activation_complete_stage) }
        assertTrue(shown(R.id.map_nav_history))
        map.click(R.id.map_nav_history)
        waitUntil("history") { top() is HistoryFragment }
    }

    @Test
    fun schoolCardBlockWithoutTheWatchsCardSaysItFailedAndKeepsTheContract() {
        // Unlike the previous test, no watch is registered for the child, so there is no card to
        // block. The block fails with an error toast and both the contract and the "Активирован"
        // label remain.
        val isppPhone = newPhone()
        server.setItekoData(isppPhone, JsonObject().apply {
            add("children", JsonArray().apply { add(json("firsName" to "Маша", "contractID" to 77, "cardInfo" to JsonArray())) })
        })
        app.apiClient.requestItekoToken(isppPhone)
        seed(json("model" to "OBBEVAN_X", "trackerUID" to 5551, "deviceId" to 880001, "isppContractId" to 77),
            profile = json("isppToken" to server.lastItekoToken(isppPhone), "isppLoginPhone" to isppPhone))
        openSettings()
        click(R.id.tracker_settings_moskv_layout)
        alertSaying("Вы действительно хотите деактивировать услугу «Москвёнок»?").press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        assertTrue(onServer().has("isppContractId"))
        assertEquals("Активирован", text(R.id.tracker_settings_moskv))
    }

    /**
     * Depth-first search returning the first EditText in the view tree, or null if there is none.
     * It reaches the rename dialog's input field.
     */
    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEditText(v.getChildAt(it)) }
        else -> null
    }
}
