/*
 * Exercises the main map screen after login: the tracker drawer and side menu, logout, failed
 * profile loads, the prompts after a tracker's activation, and pushes handled by
 * FCMPushNotificationService. Accounts are seeded on the test server with seed. openMap then
 * starts the screen with a saved login and waits for the live map's timer as the sign that loading
 * finished. Every opened MapActivity goes into maps so @After can cancel those timers. Firebase is
 * reset before each test.
 */
package ru.obbevan.geoplaner.activity

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.MapNowFragment
import ru.obbevan.geoplaner.fragment.MenuFragment
import ru.obbevan.geoplaner.fragment.MoskvInfoFragment
import ru.obbevan.geoplaner.fragment.NotificationHistoryFragment
import ru.obbevan.geoplaner.fragment.PassportFragment
import ru.obbevan.geoplaner.fragment.PaymentFragment
import ru.obbevan.geoplaner.fragment.PhonebookFragment
import ru.obbevan.geoplaner.fragment.PlacesFragment
import ru.obbevan.geoplaner.fragment.PodcastFragment
import ru.obbevan.geoplaner.fragment.ProfileSettingsFragment
import ru.obbevan.geoplaner.fragment.SchoolFragment
import ru.obbevan.geoplaner.fragment.ShopBrowserFragment
import ru.obbevan.geoplaner.fragment.SupportFragment
import ru.obbevan.geoplaner.fragment.TrackerSettingsFragment
import ru.obbevan.geoplaner.service.FCMPushNotificationService

class MapActivityTest : AppTest() {

    /**
     * Each MapActivity a test opens, so stopPolling can reach its MapNowFragment. openMap and
     * openAfterActivation add to it, and the profile retry test adds its own launch by hand.
     */
    private val maps = mutableListOf<MapActivity>()

    /**
     * Firebase keeps its app and token store in static fields, which outlive the Application of an
     * earlier test: start it again on this test's Application, as Geoplaner.onCreate does.
     */
    @Before
    fun freshFirebase() {
        FirebaseInstanceId.clearInstancesForTest()
        FirebaseApp.clearInstancesForTest()
        // initializeApp must come after the clears, since Firebase refuses to initialize a second
        // default app while the earlier one is still registered.
        FirebaseApp.initializeApp(app)
    }

    /** The live map polls on a timer thread; stop it so it does not outlive the test. */
    @After
    fun stopPolling() {
        // Fragments are gathered from every opened activity; the safe call skips a MapNowFragment
        // whose timer never started.
        maps.flatMap { it.supportFragmentManager.fragments }.filterIsInstance<MapNowFragment>().forEach { it.timer?.cancel() }
    }

    /** A tracker named [name] with these other ProfileTrackerDTO keys. */
    private fun tracker(name: String, keys: JsonObject.() -> Unit = {}) = JsonObject().apply { addProperty("name", name); keys() }

    /** An account (password secret1) with these trackers (names or [tracker]s); the first is selected. Returns phone and ids. */
    private fun seed(vararg trackers: Any, profile: JsonObject.() -> Unit = {}): Pair<String, List<Long>> {
        val phone = newPhone()
        val ids = server.seedAccount(JsonObject().apply {
            addProperty("phone", phone)
            addProperty("password", "secret1")
            addProperty("fio", "Иванов Иван")
            // A JsonObject argument is used as is; any other value's toString becomes the name of
            // a new tracker, so names and tracker(...) objects can be mixed in one call.
            add("trackers", JsonArray().apply { trackers.forEach { add(it as? JsonObject ?: tracker(it.toString())) } })
            // profile runs last, so its keys can replace the defaults above; addProperty
            // overwrites an existing key.
            profile()
        }).getAsJsonArray("trackerIds").map { it.asLong }
        // The tests use ids[i] as the id of the i-th tracker given, with ids[0] the selected one.
        return phone to ids
    }

    /** The README start with a saved login, followed to the main screen. */
    private fun openMap(phone: String): MapActivity {
        val map = startLoggedIn(phone)
        maps.add(map)
        // A MapNowFragment with a non-null timer is taken as the point where the screen is ready
        // to be driven.
        waitUntil("the live map polling") { map.supportFragmentManager.fragments.any { it is MapNowFragment && it.timer != null } }
        return map
    }

    /** The push token FirebaseInstanceId hands out (it keeps it under the sender id of values/strings.xml). */
    private fun givePushToken(token: String) {
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|123456789012|*", token).commit()
    }

    /**
     * Reads the account's pushTokens array and keeps each entry's token string, so tests can
     * compare it with listOf(...).
     */
    private fun pushTokens(phone: String) = server.account(phone).getAsJsonArray("pushTokens").map { it.asJsonObject["token"].asString }

    private fun MapActivity.openMenu(): MenuFragment {
        click(R.id.map_nav_menu)
        // Resume is awaited as well as the type, since the menu fills its tracker rows on resume.
        waitUntil("menu") { top() is MenuFragment && top()!!.isResumed }
        return top() as MenuFragment
    }

    /** The main screen as the activation screens open it for a new tracker. */
    private fun openAfterActivation(trackerId: Long, isWatches: Boolean): MapActivity =
        launch(MapActivity::class.java, Intent(app, MapActivity::class.java).putExtra("trackerId", trackerId)
            .putExtra("after-activation", true).putExtra("isWatches", isWatches)).also { maps.add(it) }

    /** Shown alerts, without the loading spinners. */
    private fun shownAlerts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing && it !is ProgressDialog }

    private fun alertSaying(start: String): AlertDialog {
        // Polls until a showing alert's message starts with [start], then returns the latest such
        // alert, as earlier ones with the same text may still be up.
        waitUntil("dialog '$start'") { shownAlerts().any { shadowOf(it).message?.startsWith(start) == true } }
        return shownAlerts().last { shadowOf(it).message?.startsWith(start) == true }
    }

    /**
     * Each call sets up a fresh service. data goes under the message key and body becomes the
     * notification part, and either may be left out, e.g. push(data = ...) sends a data-only
     * message.
     */
    private fun push(body: String? = null, data: String? = null) =
        Robolectric.setupService(FCMPushNotificationService::class.java).onMessageReceived(
            RemoteMessage(if (data != null) mapOf("message" to data) else emptyMap(), body?.let { RemoteMessage.Notification(it) }))

    /** Lets a screen finish its first loads. */
    private fun settle(ms: Long = 1000) {
        // The condition only turns true once [ms] have passed, so settle() lasts just over a
        // second of wall time while waitUntil keeps polling.
        val end = System.currentTimeMillis() + ms
        waitUntil("$ms ms") { System.currentTimeMillis() > end }
    }

    /**
     * The fragment currently in the main container, or null before any is added.
     */
    private fun MapActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.map_fragment_container)

    private fun MapActivity.drawerRows(): RecyclerView = findViewById<RecyclerView>(R.id.map_tracker_list).apply {
        // Without measure and layout the RecyclerView has no child views; 600 by 2000 is tall
        // enough for the few rows used here.
        measure(0, 0); layout(0, 0, 600, 2000)
    }

    private fun RecyclerView.rowText(position: Int): String =
        getChildAt(position).findViewById<TextView>(R.id.tracker_list_drawer_item_name).text.toString()

    @Test
    fun drawerListsTheTrackersAndChoosingTheOtherSelectsItOnTheServerAndInTheMenu() {
        // Two trackers with the first selected, so choosing row 1 is a real change.
        val (phone, ids) = seed("Маша", "Петя")
        val map = openMap(phone)
        map.openDrawer()
        val rows = map.drawerRows()
        assertEquals(2, rows.adapter!!.itemCount)
        assertTrue(rows.rowText(0).startsWith("Маша"))
        assertTrue(rows.rowText(1).startsWith("Петя"))

        rows.getChildAt(1).findViewById<View>(R.id.tracker_list_drawer_item_layout).performClick()
        // The selection is checked in the app's user context and then in the server's stored
        // profile.
        waitUntil("Петя selected") { app.userContext.userProfile.selectedTracker.trackerId == ids[1] }
        assertEquals(ids[1], server.profile(phone).getAsJsonObject("selectedTracker").get("trackerId").asLong)

        map.openMenu()
        // The menu header then names the newly selected tracker.
        assertTrue(map.textOf(R.id.menu_tracker_name).startsWith("Петя"))
    }

    @Test
    fun sideMenuOpensEachScreenAndLogoutForgetsTheLoginAndTheToken() {
        val (phone, _) = seed("Маша", "Петя")
        // The token is planted before MapActivity starts; afterwards the server must hold exactly
        // that one.
        givePushToken("token-1")
        val map = openMap(phone)
        waitUntil("token registered") { pushTokens(phone) == listOf("token-1") }
        map.openMenu()
        // opens clicks a menu row and waits until that fragment is on top and resumed. It lets the
        // fragment load for a second, then pops back to the menu synchronously so the next row can
        // be clicked.
        fun opens(row: Int, screen: Class<out Fragment>) {
            map.click(row)
            waitUntil(screen.simpleName) { screen.isInstance(map.top()) && map.top()!!.isResumed }
            settle()
            map.supportFragmentManager.popBackStackImmediate()
        }
        opens(R.id.menu_current_tracker_layout, TrackerSettingsFragment::class.java)
        opens(R.id.menu_podcast, PodcastFragment::class.java)
        opens(R.id.menu_payment, PaymentFragment::class.java)
        opens(R.id.menu_profile, ProfileSettingsFragment::class.java)
        opens(R.id.menu_notifications, NotificationHistoryFragment::class.java)
        opens(R.id.menu_places, PlacesFragment::class.java)
        opens(R.id.menu_school, SchoolFragment::class.java)
        opens(R.id.menu_support, SupportFragment::class.java)
        opens(R.id.menu_shop, ShopBrowserFragment::class.java)
        // The FAQ reuses ShopBrowserFragment and is told apart by the WebView's last loaded URL.
        map.click(R.id.menu_faq)
        waitUntil("the FAQ page") { map.top() is ShopBrowserFragment }
        assertEquals(ShopBrowserFragment.FAQ_URL, shadowOf(map.findViewById<WebView>(R.id.shop_browser_webview)).lastLoadedUrl)
        // Back goes through the activity here, unlike the direct pops in opens.
        map.onBackPressed()
        waitUntil("the menu again") { map.top() is MenuFragment }
        map.click(R.id.menu_activate)
        // Robolectric only records the started intent, so the map stays in front for the remaining
        // rows.
        assertEquals(ActivationActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        map.click(R.id.menu_agreement)
        alertTitled("Пользовательское соглашение").press(DialogInterface.BUTTON_NEGATIVE)

        map.click(R.id.menu_logout)
        assertTrue(follow(map) is LoginActivity)
        assertTrue(map.isFinishing)
        // Logout writes empty strings rather than removing the keys, so getString returns "" and
        // not the null default.
        assertEquals("", app.sharedPreferences.getString("login-phonenumber", null))
        assertEquals("", app.sharedPreferences.getString("login-password", null))
        // The push token is removed on the server too.
        waitUntil("token deleted") { pushTokens(phone).isEmpty() }
        // With a blank saved login, a relaunch leads to LoginActivity.
        assertTrue(follow(launch(MainActivity::class.java)) is LoginActivity)
    }

    @Test
    fun drawerRefusesATrackerInActivationAndKeepsTheSelectionWhenTheServerFails() {
        val (phone, ids) = seed("Маша", "Петя")
        // A third tracker with trackerId 0 is shown in the drawer, but choosing it must raise the
        // activation alert instead of selecting it.
        server.addTracker(phone, JsonObject().apply { addProperty("trackerId", 0); addProperty("name", "Новые") })
        val map = openMap(phone)
        val rows = map.drawerRows()
        assertEquals(3, rows.adapter!!.itemCount)
        rows.getChildAt(2).findViewById<View>(R.id.tracker_list_drawer_item_layout).performClick()
        assertEquals("Часы-телефон в процессе активации. Пожалуйста, подождите.", shadowOf(shownAlerts().last()).message)

        serverDown {
            // With the server down the update fails with a toast, and the selection must stay on
            // the first tracker, both locally and on the server.
            rows.getChildAt(1).findViewById<View>(R.id.tracker_list_drawer_item_layout).performClick()
            waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        }
        assertEquals(ids[0], app.userContext.userProfile.selectedTracker.trackerId)
        assertEquals(ids[0], server.profile(phone).getAsJsonObject("selectedTracker").get("trackerId").asLong)

        // Counting alerts first proves the menu's click raises a new alert, rather than the
        // drawer's earlier one being found again.
        val alerts = shownAlerts().size
        map.openMenu()                                                               // its resume rebuilds the rows
        // In the menu list the tracker in activation is row 0, while in the drawer it was row 2.
        map.findViewById<ViewGroup>(R.id.menu_tracker_list).getChildAt(0).findViewById<View>(R.id.menu_tracker_item_layout).performClick()
        assertEquals(alerts + 1, shownAlerts().size)
        assertEquals("Часы-телефон в процессе активации. Пожалуйста, подождите.", shadowOf(shownAlerts().last()).message)
    }

    @Test
    fun profileThatFailsToLoadShowsTheRetryDialogAndRetryHandsItToTheDrawerAndTheMap() {
        val (phone, _) = seed("Маша")
        // A session is started directly, so the screen opens logged in without the saved-login
        // route of openMap.
        app.userContext.sessionId = app.apiClient.startSession(phone, "secret1")
        lateinit var map: MapActivity
        serverDown {
            map = launch(MapActivity::class.java).also { maps.add(it) }
            // With the server down the live map shows its own retry alert first, so the profile's
            // retry dialog is the second.
            waitUntil("the live map's own retry") { shownAlerts().size == 1 }
            map.loadProfile()
            waitUntil("the retry dialog") { shownAlerts().size == 2 }
        }
        val retry = shownAlerts().last()
        assertTrue(shadowOf(retry).message.startsWith("Невозможно получить данные с сервера."))
        // The retry dialog cannot be dismissed with back.
        assertFalse(shadowOf(retry).isCancelable)
        // Retry runs after serverDown ends, so the profile now loads. It reaches the drawer and
        // the live map, and the loading dialog closes.
        retry.press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the watch in the drawer") { map.drawerRows().adapter!!.itemCount == 1 }
        waitUntil("the live map polling") { map.supportFragmentManager.fragments.any { it is MapNowFragment && it.timer != null } }
        assertFalse(map.loadingDialog.isShowing)
    }

    @Test
    fun corporateSimWithoutPassportDataShowsThePassportPromptAndLaterClosesIt() {
        val (phone, ids) = seed("Маша")
        // A corporate SIM on an account with no passport record leads to the passport prompt after
        // the success alert.
        server.setCorporateSim(ids[0], true)
        openMap(phone)
        val map = openAfterActivation(ids[0], isWatches = true)
        // The success alert comes first, and its negative button lets the flow move on to the
        // prompt.
        alertTitled("Успешная активация").press(DialogInterface.BUTTON_NEGATIVE)
        val prompt = alertTitled("Паспортные данные")
        prompt.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(prompt.isShowing)
        // Declining closes the prompt without opening PassportFragment.
        assertFalse(map.top() is PassportFragment)

        // checkPassport shows the same prompt again; accepting it opens PassportFragment.
        map.checkPassport()
        alertTitled("Паспортные данные").press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("passport screen") { map.top() is PassportFragment }
    }

    @Test
    fun recordedPassportWithoutDivisionCodeAsksForTheCodeAndAPlainSimAsksNothing() {
        // A recorded passport without a division code yields a request for more data instead of
        // the passport prompt.
        val (phone, ids) = seed("Маша") { addProperty("isPassportDataRecord", true) }
        openMap(phone)
        openAfterActivation(ids[0], isWatches = true)
        alertTitled("Успешная активация").press(DialogInterface.BUTTON_NEGATIVE)
        alertTitled("Требуются дополнительные данные").press(DialogInterface.BUTTON_NEGATIVE)

        // A second account with a plain SIM and no passport flag must show nothing after the
        // success alert.
        val (plain, plainIds) = seed("Петя")
        openMap(plain)
        openAfterActivation(plainIds[0], isWatches = true)
        alertTitled("Успешная активация").press(DialogInterface.BUTTON_NEGATIVE)
        // Gives any late prompt time to appear before the assertion.
        settle()
        assertTrue(shownAlerts().isEmpty())
    }

    @Test
    fun afterActivationWatchesGoToThePhoneBookAndABraceletToItsSchoolCard() {
        val iteko = newPhone()
        // A separate number gets school data with one child contract, 5550001, and requests a
        // token that the server keeps for lastItekoToken.
        server.setItekoData(iteko, JsonObject().apply { add("children", JsonArray().apply { add(JsonObject().apply { addProperty("contractID", 5550001) }) }) })
        app.apiClient.requestItekoToken(iteko)
        // The bracelet tracker points at the same contract and carries the child name, and the
        // profile links the school login phone and token.
        val (phone, ids) = seed("Маша", tracker("Браслет") {
            addProperty("model", "OBBEVAN_P"); addProperty("trackerUID", 777); addProperty("isppContractId", 5550001)
            addProperty("isppChildName", "Иванов Петя")
        }) { addProperty("isppLoginPhone", iteko); addProperty("isppToken", server.lastItekoToken(iteko)) }
        openMap(phone)
        val watches = openAfterActivation(ids[0], isWatches = true)
        // For watches the positive button opens the phone book of that tracker.
        alertTitled("Успешная активация").press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("phone book") { watches.top() is PhonebookFragment && watches.top()!!.isResumed }
        assertEquals(ids[0], (watches.top() as PhonebookFragment).tracker.trackerId)

        // For a non-watch tracker the same button opens the school card, showing the child name
        // set on the tracker.
        val bracelet = openAfterActivation(ids[1], isWatches = false)
        alertTitled("Успешная активация").press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("school card") { bracelet.top() is MoskvInfoFragment && bracelet.top()!!.isResumed }
        assertEquals("Иванов Петя", bracelet.textOf(R.id.txt_moskv_name))
        // Lets the card's loads finish before the test ends.
        settle()
    }

    @Test
    fun pushShowsItsTextSendsTheBroadcastOfItsKindAndANewTokenIsRegistered() {
        val (phone, _) = seed("Маша")
        openMap(phone)
        val received = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            // Records each action in arrival order, so the list shows which broadcast each push
            // sent.
            override fun onReceive(context: Context?, intent: Intent) { received.add(intent.action!!) }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("newSupportMessage"))
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("balanceUpdated"))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // A notification body about a support message must broadcast newSupportMessage and show
        // its text in a notification.
        push(body = "Вам поступило новое сообщение от службы поддержки OBBEVAN")
        waitUntil("support broadcast") { received == listOf("newSupportMessage") }
        assertEquals("Вам поступило новое сообщение от службы поддержки OBBEVAN",
            shadowOf(notifications.allNotifications.last()).contentText)

        // A data-only push must broadcast balanceUpdated and show its text under the Geoplaner
        // title.
        push(data = "Ваш счет пополнен на 500 руб.")
        waitUntil("balance broadcast") { received == listOf("newSupportMessage", "balanceUpdated") }
        assertEquals("Ваш счет пополнен на 500 руб.", shadowOf(notifications.allNotifications.last()).contentText)
        assertEquals("Geoplaner", shadowOf(notifications.allNotifications.last()).contentTitle)

        // A token handed to the service must then appear among the account's tokens on the server.
        Robolectric.setupService(FCMPushNotificationService::class.java).onNewToken("token-2")
        waitUntil("token registered") { pushTokens(phone).contains("token-2") }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    @Test
    fun activationPushRefreshesTheTrackerListOfTheOpenMainScreen() {
        val (phone, _) = seed("Маша")
        val map = openMap(phone)
        // The tracker is added on the server only; the app learns of it through the push.
        server.addTracker(phone, JsonObject().apply { addProperty("name", "Петя") })
        // This activation text makes the open map reload its tracker list.
        push(body = "Часы-телефон успешно настроены и активированы!")
        waitUntil("new tracker in the drawer") { map.drawerRows().adapter!!.itemCount == 2 }
        assertTrue(map.drawerRows().rowText(1).startsWith("Петя"))

        serverDown {                                                                  // offline: the list stays
            // trackerActivated is sent directly while the server is down, and the failed reload
            // must leave both rows in place.
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("trackerActivated"))
            settle()
        }
        assertEquals(2, map.drawerRows().adapter!!.itemCount)
    }
}
