/*
 * Drives the activation screen end to end in Robolectric against the test server and covers each
 * way of activating: the chooser, a new watch's info step with colour, frame and photo, the key
 * fob, another tracker's phone number and the school-card wizard with its phone, SMS code and
 * child steps. Most tests get a phone and tracker ids from seed, reach ActivationActivity through
 * openActivation, and play the device side by adding a tracker on the server and sending the
 * trackerActivated local broadcast. Failures are produced by serverDown, an expired session id or
 * the held server monitor, and the tests then check the toast text, that the loading dialog is
 * closed and what the server stored. Every step after a click goes through waitUntil, which pumps
 * the main looper until the asynchronous answer has arrived.
 */
package ru.obbevan.geoplaner.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.ItekoChildrenListAdapter
import ru.obbevan.geoplaner.fragment.ActivationFragment
import ru.obbevan.geoplaner.fragment.BracketActivationFragment
import ru.obbevan.geoplaner.fragment.MapScreenTest
import ru.obbevan.geoplaner.fragment.MenuFragment
import ru.obbevan.geoplaner.fragment.MoskvActivationFragment
import ru.obbevan.geoplaner.fragment.ObbevanActivationFragment
import ru.obbevan.geoplaner.fragment.ObbevanTrackerInfoActivationFragment
import ru.obbevan.geoplaner.fragment.OtherTrackerActivationFragment
import ru.obbevan.geoplaner.fragment.ShopBrowserFragment
import ru.obbevan.geoplaner.net.entity.ProfileDTO
import java.io.ByteArrayInputStream
import java.time.Duration

class ActivationActivityTest : MapScreenTest() {

    /**
     * Builds a tracker JSON object from pairs. Numbers stay JSON numbers and anything else is
     * added through toString, so "trackerUID" to 5551 gives a numeric property and "model" to
     * "OTHERS" gives a string.
     */
    private fun tracker(vararg keys: Pair<String, Any>) = JsonObject().apply {
        keys.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    /** The README start with a saved login, the main screen's menu, "Активировать". */
    private fun openActivation(phone: String): ActivationActivity {
        // These are the same preference keys and password as in AppTest.startLoggedIn, and they
        // are written before the launch below so that the start sees them.
        app.sharedPreferences.edit().putBoolean("first_launch", false)
            .putString("login-phonenumber", phone).putString("login-password", "secret1").apply()
        val main = launch(MainActivity::class.java)
        // Only peeks, so the started intent stays queued for nextStartedActivity on the next line.
        waitUntil("the map") { nextStarted(main) != null }
        // The map is built by hand rather than through follow so that its controller is kept;
        // openActivation needs that controller to pause and stop the map later.
        val screen = Robolectric.buildActivity(MapActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val map = screen.get().also { maps.add(it) }
        map.click(R.id.map_nav_menu)
        // Waits for a resumed MenuFragment in the map's container, so that menu_activate is looked
        // up in a view that is already attached.
        waitUntil("menu") { map.supportFragmentManager.findFragmentById(R.id.map_fragment_container).let { it is MenuFragment && it.isResumed } }
        map.click(R.id.menu_activate)
        screen.pause().stop()                                                        // the map goes to the background
        // Waits for the chooser fragment before returning, so callers can click its buttons at
        // once.
        return (follow(map) as ActivationActivity).also { it.shows<ActivationFragment>() }
    }

    /** Waits for [from] to start the map (other starts, like the map's permission requests, are passed over) and launches it. */
    private fun mapStartedBy(from: Activity): MapActivity {
        // Each nextStartedActivity call removes one intent from the queue, so the starts that come
        // before the map's are dropped until one names MapActivity.
        var next: Intent? = null
        waitUntil("the map") { next = shadowOf(from).nextStartedActivity; next?.component?.className == MapActivity::class.java.name }
        return launch(MapActivity::class.java, next).also { maps.add(it) }
    }

    /**
     * The fragment now in the activation holder, or null while nothing has been added.
     */
    private fun ActivationActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.activation_fragment_holder)

    /** Waits until the holder shows a resumed [T]. */
    private inline fun <reified T : Fragment> ActivationActivity.shows(): T {
        // Both checks are needed. The type shows the transaction has run, and isResumed shows its
        // views are ready for clicks. For example, shows<MoskvActivationFragment>() keeps looping
        // while the info fragment is still on top.
        waitUntil(T::class.java.simpleName) { top().let { it is T && it.isResumed } }
        return top() as T
    }

    /** Types [text] key by key, as the formatting watchers expect. */
    private fun Activity.typeKeys(id: Int, text: String) {
        // Empties the field and then appends one character at a time, so each TextWatcher sees
        // single-character edits; setText with the whole string would reach a watcher as one
        // change.
        val field = findViewById<EditText>(id)
        field.setText("")
        text.forEach { field.text.append(it) }
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read false.
     */
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Reads the tracker from the profile the server stored, so assertions check what was saved and
     * not what the app shows. first throws if no tracker has that id.
     */
    private fun trackerOf(phone: String, id: Long): JsonObject =
        server.profile(phone).getAsJsonArray("trackers").map { it.asJsonObject }.first { it.get("trackerId").asLong == id }

    /** The watch comes up: the server binds it to the account (device side) and the push arrives. */
    private fun watchActivated(phone: String, activity: Activity, vararg keys: Pair<String, Any>): Long {
        // The caller's pairs come after model, and JsonObject keeps the last value for a key, so
        // "model" to "OBBEVAN_P_ECO" replaces the default OBBEVAN_X.
        val id = server.addTracker(phone, tracker("model" to "OBBEVAN_X", *keys))
        // Sent only after the server holds the tracker, so anything the screen fetches in response
        // already finds it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("trackerActivated"))
        return id
    }

    @Test
    fun screenOutlivesAMissingLoginAndTheServerDownAndKeepsTheProfileAcrossARestart() {
        launch(ActivationActivity::class.java)                                      // a restored process: no login in memory
        // seed runs after the first launch, so that launch had no account and no login at all.
        val (phone, ids) = seed(tracker("name" to "Маша"))
        // The login is held in memory on the app object, and the build below uses it to load the
        // profile.
        app.login = phone
        app.password = "secret1"
        val state = Bundle()
        // The state is saved only after the profile has arrived, so the bundle comes from a screen
        // whose trackers were loaded.
        Robolectric.buildActivity(ActivationActivity::class.java).setup().also {
            waitUntil("the profile") { app.userContext.userProfile.trackers != null }
        }.saveInstanceState(state)

        app.userContext.userProfile = ProfileDTO()                                   // the process is gone
        // With the server down the restored screen cannot fetch again, so the trackers checked
        // afterwards can only come from the saved state.
        serverDown {
            Robolectric.buildActivity(ActivationActivity::class.java).setup(state).get().shows<ActivationFragment>()
            // A fixed one-second wait rather than a real condition. It gives the failing session
            // request time to finish before the finally in serverDown brings the server back.
            val end = System.currentTimeMillis() + 1000
            waitUntil("the session request") { System.currentTimeMillis() > end }
        }
        // The restored profile lists the same ids in the same order as seed returned them.
        assertEquals(ids, app.userContext.userProfile.trackers?.map { it.trackerId })
    }

    @Test
    fun chooserOpensEachWayOfActivationAndTheShopOverIt() {
        val (phone, _) = seed()
        val activation = openActivation(phone)

        // The shop opens over the chooser and back returns to it, so ActivationFragment stayed on
        // the back stack under ShopBrowserFragment.
        activation.click(R.id.activation_buy)
        activation.shows<ShopBrowserFragment>()
        assertEquals(ShopBrowserFragment.SHOP_URL, shadowOf(activation.findViewById<WebView>(R.id.shop_browser_webview)).lastLoadedUrl)
        activation.onBackPressed()
        activation.shows<ActivationFragment>()

        activation.click(R.id.activation_bracket)
        activation.shows<BracketActivationFragment>()
        // Fresh activities are launched for the last two buttons, because the screen above now
        // shows BracketActivationFragment rather than the chooser.
        launch(ActivationActivity::class.java).apply { click(R.id.activation_other); shows<OtherTrackerActivationFragment>() }
        launch(ActivationActivity::class.java).apply { click(R.id.activation_obbevan); shows<ObbevanActivationFragment>() }
    }

    @Test
    fun newWatchIsNamedColouredFramedAndPhotographedThenTheMapShowsIt() {
        val (phone, _) = seed()
        val activation = openActivation(phone)
        activation.click(R.id.activation_obbevan)
        activation.shows<ObbevanActivationFragment>()
        // This tracker JSON carries a phone number, and the info step that follows must receive
        // the returned id in its arguments.
        val id = watchActivated(phone, activation, "mobilePhoneNumber" to "79990001122")
        val info = activation.shows<ObbevanTrackerInfoActivationFragment>()
        assertEquals(id, info.requireArguments().getLong("trackerId"))

        activation.click(R.id.activation_obbevan_info_color_2)                       // RED is current: GREEN, BLUE, PURPLE
        val frames = activation.findViewById<ViewPager>(R.id.obbevan_activation_info_frames)
        frames.currentItem = 2                                                       // CAT2
        // Clicking a page of the frame pager opens the photo source dialog that is checked next.
        frames.getChildAt(0).performClick()
        val photo = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Фото", shadowOf(photo).title)
        shadowOf(photo).clickOnItem(1)                                               // "Из галереи"
        // This result request is needed so that receiveResult can route the picked image back to
        // the right caller.
        val picker = shadowOf(activation).nextStartedActivityForResult
        shadowOf(activation).nextStartedActivity                                    // the same start, off the plain list
        val picked = Uri.parse("content://media/external/images/media/7")
        // Registers 64 bytes for the URI, so the app can open the picked image through its content
        // resolver.
        shadowOf(activation.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(64)))
        shadowOf(activation).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil("photo toast") { latestToast() == "Фото обновлено" }

        // Save is disabled before a name is typed; the next two lines type one and save.
        assertFalse(activation.findViewById<View>(R.id.activation_obbevan_info_save).isEnabled)
        activation.type(R.id.activation_obbevan_info_name, "Маша")
        activation.click(R.id.activation_obbevan_info_save)
        // The map starts only after saving, so by then the server holds the fields checked below.
        val map = mapStartedBy(activation)
        val saved = trackerOf(phone, id)
        assertEquals("Маша", saved.get("name").asString)
        // Traced from the colour click: color_2 counts from 1 over GREEN, BLUE, PURPLE, which
        // gives BLUE.
        assertEquals("BLUE", saved.get("color").asString)
        assertEquals("CAT2", saved.get("frame").asString)
        assertTrue(saved.has("image64x64"))
        // The new watch also becomes the account's selected tracker.
        assertEquals(id, server.profile(phone).getAsJsonObject("selectedTracker").get("trackerId").asLong)
        assertEquals(id, map.intent.getLongExtra("trackerId", 0))
        assertTrue(map.intent.getBooleanExtra("isWatches", false))
        map.openDrawer()
        // The list is measured and laid out by hand so that adapter rows become child views, and
        // it is laid out again once the count reaches 1 so that row 0 is bound.
        val rows = map.findViewById<RecyclerView>(R.id.map_tracker_list).apply { measure(0, 0); layout(0, 0, 600, 2000) }
        waitUntil("the watch in the list") { rows.adapter?.itemCount == 1 }
        rows.measure(0, 0); rows.layout(0, 0, 600, 2000)
        // startsWith, because the row text may carry more after the name.
        assertTrue(rows.getChildAt(0).findViewById<TextView>(R.id.tracker_list_drawer_item_name).text.startsWith("Маша"))
    }

    @Test
    fun aSchoolCardEcoWatchGoesOnToItsSchoolCardStepAndSavesWithoutConnectionSaySo() {
        val (phone, _) = seed()
        val activation = openActivation(phone)
        activation.click(R.id.activation_obbevan)
        activation.shows<ObbevanActivationFragment>()
        // The model replaces OBBEVAN_X, and trackerUID is stored as a JSON number because it is
        // passed as an Int.
        watchActivated(phone, activation, "model" to "OBBEVAN_P_ECO", "trackerUID" to 5551)
        val info = activation.shows<ObbevanTrackerInfoActivationFragment>()
        activation.type(R.id.activation_obbevan_info_name, "Маша")

        // The toast count is a baseline: each refusal below must add a toast, which is checked
        // first as > toasts and then as > toasts + 1.
        val toasts = ShadowToast.shownToastCount()
        serverDown {                                                                // no connection
            activation.findViewById<ViewPager>(R.id.obbevan_activation_info_frames).getChildAt(0).performClick()
            shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)   // "Из галереи"
            val picker = shadowOf(activation).nextStartedActivityForResult
            val picked = Uri.parse("content://media/external/images/media/8")
            shadowOf(activation.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(64)))
            shadowOf(activation).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
            waitUntil("photo refused") { ShadowToast.shownToastCount() > toasts }
            // A failed photo upload must still close the loading dialog; the same is checked after
            // the failed save.
            assertFalse(info.loadingDialog.isShowing)
            activation.click(R.id.activation_obbevan_info_save)
            waitUntil("save refused") { ShadowToast.shownToastCount() > toasts + 1 }
            assertTrue(latestToast()!!.startsWith("Ошибка при обновлении данных."))
            assertFalse(info.loadingDialog.isShowing)
        }
        // Once the server is back, the same save goes on to MoskvActivationFragment for this model
        // with a trackerUID.
        activation.click(R.id.activation_obbevan_info_save)
        activation.shows<MoskvActivationFragment>()
    }

    @Test
    fun keyFobNeedsTheSameIdTwiceAndShowsTheServersAnswer() {
        val (phone, _) = seed()
        // The fob is added with no account phone; the binding below must attach it to this
        // account.
        val fob = server.addTracker(null, tracker("mobilePhoneNumber" to "4100200300", "model" to "OTHERS"))
        val activation = openActivation(phone)
        activation.click(R.id.activation_bracket)
        activation.shows<BracketActivationFragment>()
        // The PIN field stays hidden until a number is typed.
        assertFalse(activation.visible(R.id.activation_bracket_pin))

        activation.type(R.id.activation_bracket_number, "4100200300")
        assertTrue(activation.visible(R.id.activation_bracket_pin))
        activation.type(R.id.activation_bracket_pin, "4100200301")
        // Next stays disabled while the number 4100200300 and the PIN 4100200301 differ.
        assertFalse(activation.findViewById<View>(R.id.activation_bracket_next).isEnabled)

        // Both fields now read 4100200301, so Next is enabled and the request goes out.
        activation.type(R.id.activation_bracket_number, "4100200301")             // no such fob: code 1
        activation.click(R.id.activation_bracket_next)
        waitUntil("refusal") { latestToast() == "Неверные данные" }

        app.userContext.sessionId = "expired"                                        // HTTP refusal
        activation.click(R.id.activation_bracket_next)
        waitUntil("technical error") { latestToast() == "Техническая ошибка, повторите чуть позже" }

        // A valid session is fetched again, synchronously from the API client, so the
        // no-connection case below is kept apart from the expired one.
        app.userContext.sessionId = app.apiClient.startSession(phone, "secret1")
        val toasts = ShadowToast.shownToastCount()
        serverDown {                                                                // no connection
            activation.click(R.id.activation_bracket_next)
            waitUntil("no answer") { ShadowToast.shownToastCount() > toasts }
        }
        // No connection gives the same text as the HTTP refusal.
        assertEquals("Техническая ошибка, повторите чуть позже", latestToast())
        // shows also confirms that the fob screen stayed on top after the failure.
        assertFalse(activation.shows<BracketActivationFragment>().loadingDialog.isShowing)

        activation.type(R.id.activation_bracket_number, "4100200300")
        activation.type(R.id.activation_bracket_pin, "4100200300")
        activation.click(R.id.activation_bracket_next)
        waitUntil("bound") { latestToast() == "Брелок успешно привязан" }
        // After binding, the app context selects the fob and the server marks it ACTIVATED.
        assertEquals(fob, app.userContext.trackerId)
        assertEquals("ACTIVATED", trackerOf(phone, fob).get("status").asString)
    }

    @Test
    fun keyFobBoundAfterItsScreenClosedClosesNothingElse() {
        val (phone, _) = seed()
        server.addTracker(null, tracker("mobilePhoneNumber" to "4100200400", "model" to "OTHERS"))
        openActivation(phone)
        // A second activation activity whose controller is kept, so it can be destroyed while its
        // request is still under way.
        val screen = Robolectric.buildActivity(ActivationActivity::class.java).setup()
        val activation = screen.get()
        activation.click(R.id.activation_bracket)
        activation.shows<BracketActivationFragment>()
        activation.type(R.id.activation_bracket_number, "4100200400")
        activation.type(R.id.activation_bracket_pin, "4100200400")
        // Inside this block the server's answer is held back, so the request is still in flight
        // when the screen closes.
        synchronized(server) {                                                       // the answer waits
            activation.click(R.id.activation_bracket_next)
            shadowOf(Looper.getMainLooper()).idle()                                   // while the request goes out
            screen.pause().stop().destroy()                                          // and the screen is closed
        }
        // Reaching the toast without an exception is the whole check: the late answer is handled
        // even though its screen is gone.
        waitUntil("bound") { latestToast() == "Брелок успешно привязан" }
    }

    @Test
    fun otherTrackerNumberIsSentAfterTheSmsCostWarningAndAnActivatedOneIsRefused() {
        val (phone, _) = seed()
        seed(tracker("mobilePhoneNumber" to "79165550000", "model" to "OTHERS"))   // another parent's watch
        val activation = openActivation(phone)
        activation.click(R.id.activation_other)
        activation.shows<OtherTrackerActivationFragment>()

        activation.typeKeys(R.id.activation_other_number, "5")
        activation.typeKeys(R.id.activation_other_number, "9161234567")                 // "+7" again after clearing
        // Ten typed digits, 9161234567, become +7 916 123-45-67: the prefix, then groups of 3, 3,
        // 2 and 2.
        assertEquals("+7 916 123-45-67", activation.textOf(R.id.activation_other_number))
        activation.click(R.id.activation_other_next)
        val warning = latestDialog() as AlertDialog
        assertTrue(shadowOf(warning).message.startsWith("Во время активации вашими часами будет отправлено два смс-сообщения"))
        // Confirming the SMS warning is what sends the number.
        warning.press(DialogInterface.BUTTON_POSITIVE)
        // Done replaces Next once the request succeeds.
        waitUntil("request sent") { activation.visible(R.id.activation_other_done) }
        assertFalse(activation.visible(R.id.activation_other_next))
        // The server stores 11 digits with the leading 7, while the field shows the formatted
        // form.
        assertEquals("79161234567", server.profile(phone).getAsJsonArray("trackers")[0].asJsonObject.get("mobilePhoneNumber").asString)
        activation.click(R.id.activation_other_done)
        val done = nextStarted(activation)!!
        assertEquals(MapActivity::class.java.name, done.component!!.className)
        // Only these three flags are masked out and compared, so the map starts as a new, cleared
        // task with the activation screens gone.
        val alone = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        assertEquals(alone, done.flags and alone)
        val rows = openMap(phone).findViewById<RecyclerView>(R.id.map_tracker_list).apply { measure(0, 0); layout(0, 0, 600, 2000) }
        assertEquals("79161234567", app.userContext.userProfile.selectedTracker.mobilePhoneNumber)   // the next start lists it
        // One row for the one tracker on this account.
        assertEquals(1, rows.childCount)

        val again = launch(ActivationActivity::class.java)
        again.click(R.id.activation_other)
        again.shows<OtherTrackerActivationFragment>()
        // This number already belongs to the other account seeded above, so the request is
        // refused.
        again.typeKeys(R.id.activation_other_number, "9165550000")
        again.click(R.id.activation_other_next)
        (latestDialog() as AlertDialog).press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("already activated") { latestToast() == "Часы-телефон с данным номером телефона были активированы ранее." }
        // After the refusal the loading dialog is closed and no tracker has been added.
        assertFalse(again.shows<OtherTrackerActivationFragment>().loadingDialog.isShowing)
        assertEquals(1, server.profile(phone).getAsJsonArray("trackers").size())
    }

    /**
     * Keys are written as they stand, firsName included. Each child gets the family name Иванова,
     * so a row reads, for example, Катя Иванова.
     */
    private fun child(first: String, contract: Long, vararg cards: JsonObject) = JsonObject().apply {
        addProperty("firsName", first); addProperty("secondName", "Иванова"); addProperty("surName", "Петровна")
        addProperty("contractID", contract); addProperty("groupName", "3 «А»")
        add("cardInfo", JsonArray().apply { cards.forEach { add(it) } })
    }

    /**
     * Wraps the given children in a children array, the shape setItekoData is given.
     */
    private fun children(vararg children: JsonObject) = JsonObject().apply { add("children", JsonArray().apply { children.forEach { add(it) } }) }

    /**
     * Laid out by hand on each call so that rows exist as child views, as in the watch test.
     */
    private fun ActivationActivity.childRows(): RecyclerView =
        findViewById<RecyclerView>(R.id.moskv_activation_selection_stage_children_list).apply { measure(0, 0); layout(0, 0, 600, 2000) }

    @Test
    fun schoolCardWizardBindsTheNewWatchToTheChosenChildAfterPhoneAndSmsCode() {
        val (phone, _) = seed(tracker("name" to "Петя"))
        // Two children with contracts 501 and 502; choosing row 1 must bind the watch to 502.
        server.setItekoData(phone, children(child("Аня", 501), child("Катя", 502)))
        val activation = openActivation(phone)
        activation.click(R.id.activation_obbevan)
        activation.shows<ObbevanActivationFragment>()
        // Unlike the first watch test, this tracker carries a trackerUID, and saving leads to the
        // school-card step rather than to the map.
        val id = watchActivated(phone, activation, "trackerUID" to 860001, "trackerPrintNum" to 3300001)
        assertEquals(id, activation.shows<ObbevanTrackerInfoActivationFragment>().requireArguments().getLong("trackerId"))
        activation.type(R.id.activation_obbevan_info_name, "Маша")
        activation.click(R.id.activation_obbevan_info_save)
        activation.shows<MoskvActivationFragment>()
        // The wizard opens at the phone stage, with the later option offered.
        assertTrue(activation.visible(R.id.moskv_activation_phone_number_stage))
        assertTrue(activation.visible(R.id.moskv_activation_phone_number_stage_later))

        // newPhone gives 11 digits starting with 7, and substring(1) drops that 7 because the
        // field supplies +7 itself. No school account knows this number.
        activation.typeKeys(R.id.moskv_activation_phone_number_stage_phone_number, newPhone().substring(1))
        activation.click(R.id.moskv_activation_phone_number_stage_confirm)
        waitUntil("unknown phone") { latestToast() == "Данный номер телефона не зарегистрирован на портале госуслуг г. Москвы" }

        activation.typeKeys(R.id.moskv_activation_phone_number_stage_phone_number, phone.substring(1))  // "+7" again after clearing
        activation.click(R.id.moskv_activation_phone_number_stage_confirm)
        waitUntil("SMS stage") { activation.visible(R.id.moskv_activation_sms_stage) }
        assertTrue(activation.textOf(R.id.moskv_activation_sms_stage_send_again).startsWith("Выслать код повторно через 0"))
        // Prefixing x keeps the real token's digits but makes the code wrong.
        activation.type(R.id.moskv_activation_sms_stage_code, "x" + server.lastItekoToken(phone))
        activation.click(R.id.moskv_activation_sms_stage_confirm)
        waitUntil("wrong code") { latestToast() == "Неверный код из СМС" }

        activation.type(R.id.moskv_activation_sms_stage_code, server.lastItekoToken(phone))
        activation.click(R.id.moskv_activation_sms_stage_confirm)
        waitUntil("child list") { activation.visible(R.id.moskv_activation_selection_stage) }
        val rows = activation.childRows()
        // Both children given to setItekoData are listed.
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals("Катя Иванова", rows.getChildAt(1).findViewById<TextView>(R.id.moskv_child_list_item_name).text.toString())
        // Row 1 is Катя, contract 502.
        rows.getChildAt(1).performClick()

        waitUntil("result stage") { activation.visible(R.id.moskv_activation_complete_stage) }
        assertEquals("OBBEVAN успешно закреплены за Катя Иванова", activation.textOf(R.id.moskv_activation_complete_stage_title))
        // The server records contract 502 on the tracker and the login phone on the profile.
        assertEquals(502L, trackerOf(phone, id).get("isppContractId").asLong)
        assertEquals(phone, server.profile(phone).get("isppLoginPhone").asString)
        activation.click(R.id.moskv_activation_complete_stage_confirm)
        val map = nextStarted(activation)!!
        assertEquals(MapActivity::class.java.name, map.component!!.className)
        // The map is started for the new watch with after-activation set.
        assertEquals(id, map.getLongExtra("trackerId", 0))
        assertTrue(map.getBooleanExtra("after-activation", false))
    }

    @Test
    fun storedSchoolCardLoginSkipsToTheChildrenAndAWatchBoundElsewhereIsNotBound() {
        val phone = newPhone()
        server.setItekoData(phone, children(child("Аня", 601), child("Катя", 602)))
        // Prepares the school account directly through the API client: a token, then a
        // registration of watch 860002 to contract 601, before the app is involved.
        app.apiClient.requestItekoToken(phone)
        val token = server.lastItekoToken(phone)
        app.apiClient.registerSmartWatch(phone, token, 601, 860002, 3300002)        // bound to Аня before
        val watch = tracker("name" to "Маша", "trackerUID" to 860002, "trackerPrintNum" to 3300002, "deviceId" to 3300002)
        // This profile already holds the school token and login phone, and with them the wizard
        // goes straight to the child list.
        val (_, ids) = seed(watch, phone = phone) { addProperty("isppToken", token); addProperty("isppLoginPhone", phone) }

        val activation = openActivation(phone)
        activation.toMoskvActivation(ids[0])
        activation.shows<MoskvActivationFragment>()
        // Waits for both rows and not only the stage, since the rows can arrive after the stage is
        // shown.
        waitUntil("child list") { activation.visible(R.id.moskv_activation_selection_stage) && activation.childRows().childCount == 2 }
        assertFalse(activation.visible(R.id.moskv_activation_phone_number_stage))
        val rows = activation.childRows()
        // Row 0 (Аня, contract 601) shows who already has the watch, using the seeded tracker name
        // Маша.
        assertEquals("Активирован у Маша", rows.getChildAt(0).findViewById<TextView>(R.id.moskv_child_activation_status).text.toString())
        assertFalse(rows.getChildAt(1).findViewById<View>(R.id.moskv_child_activation_status).visibility == View.VISIBLE)
        // As a recycled row: the activated child's row taken by the other child shows no status.
        (rows.adapter as ItekoChildrenListAdapter).bindViewHolder(rows.getChildViewHolder(rows.getChildAt(0)) as ItekoChildrenListAdapter.ItekoChildrenListViewHolder, 1)
        assertFalse(rows.getChildAt(0).findViewById<View>(R.id.moskv_child_activation_status).visibility == View.VISIBLE)

        // Choosing Катя fails because the watch is already bound to Аня, and the title and toast
        // report it.
        rows.getChildAt(1).performClick()
        waitUntil("failure stage") { activation.visible(R.id.moskv_activation_complete_stage) }
        assertEquals("OBBEVAN не были закреплены", activation.textOf(R.id.moskv_activation_complete_stage_title))
        assertEquals("Возможно эти часы-телефон уже привязаны к другому ребенку.", latestToast())
        // The server still lists a registration with contract 602, so the request was sent before
        // the failure was shown.
        assertTrue(server.account(phone).getAsJsonArray("isppRegistrations").any { it.asJsonObject.get("contractID").asLong == 602L })
    }

    @Test
    fun aWatchBoundElsewhereWhoseRegistrationFailsTooEndsOnTheFailureStage() {
        val phone = newPhone()
        server.setItekoData(phone, children(child("Аня", 611), child("Катя", 612)))
        app.apiClient.requestItekoToken(phone)
        val token = server.lastItekoToken(phone)
        app.apiClient.registerSmartWatch(phone, token, 611, 860005, 3300005)        // bound to Аня before
        val watch = tracker("name" to "Маша", "trackerUID" to 860005, "trackerPrintNum" to 3300005, "deviceId" to 3300005)
        val (_, ids) = seed(watch, phone = phone) { addProperty("isppToken", token); addProperty("isppLoginPhone", phone) }
        val activation = openActivation(phone)
        activation.toMoskvActivation(ids[0])
        val wizard = activation.shows<MoskvActivationFragment>()
        waitUntil("child list") { activation.visible(R.id.moskv_activation_selection_stage) && activation.childRows().childCount == 2 }
        // With the session expired the app's request is refused as well, and the wizard must still
        // reach the failure stage with its loading dialog closed.
        app.userContext.sessionId = "expired"
        activation.childRows().getChildAt(1).performClick()
        waitUntil("failure stage") { activation.visible(R.id.moskv_activation_complete_stage) }
        assertEquals("OBBEVAN не были закреплены", activation.textOf(R.id.moskv_activation_complete_stage_title))
        assertFalse(wizard.loadingDialog.isShowing)
    }

    @Test
    fun theResendCountdownGoesOnAfterAPauseAndAResendLeavesOneCountdown() {
        val (phone, ids) = seed(tracker("trackerUID" to 860006))
        server.setItekoData(phone, children(child("Аня", 621)))
        openActivation(phone)
        // The controller is kept so the screen can be paused and resumed.
        val screen = Robolectric.buildActivity(ActivationActivity::class.java).setup()
        val activation = screen.get()
        activation.toMoskvActivation(ids[0])
        activation.shows<MoskvActivationFragment>()
        activation.typeKeys(R.id.moskv_activation_phone_number_stage_phone_number, phone.substring(1))
        activation.click(R.id.moskv_activation_phone_number_stage_confirm)
        waitUntil("SMS stage") { activation.visible(R.id.moskv_activation_sms_stage) }
        val looper = shadowOf(Looper.getMainLooper())
        // 61 seconds of looper time outlast the countdown, so the button then shows its plain
        // text.
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals("Выслать код повторно", activation.textOf(R.id.moskv_activation_sms_stage_send_again))
        activation.click(R.id.moskv_activation_sms_stage_send_again)
        // settle is AppTest's @After step, called here to let the resend finish; it also drops
        // LocalBroadcastManager's instance.
        settle()                                                     // the code is sent again

        screen.pause()
        // The text still counts down after 61 paused seconds, so the countdown does not advance
        // while the screen is paused.
        looper.idleFor(Duration.ofSeconds(61))
        assertTrue(activation.textOf(R.id.moskv_activation_sms_stage_send_again).startsWith("Выслать код повторно через"))
        screen.resume()
        // After resuming, the same countdown ends within 61 seconds.
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals("Выслать код повторно", activation.textOf(R.id.moskv_activation_sms_stage_send_again))
    }

    @Test
    fun staleSchoolCardLoginFallsBackToThePhoneStage() {
        // The profile holds a token the server does not accept and a login phone that has no
        // school account.
        val (phone, ids) = seed(tracker("trackerUID" to 860003)) { addProperty("isppToken", "stale"); addProperty("isppLoginPhone", "79000000000") }
        val activation = openActivation(phone)
        activation.toMoskvActivation(ids[0])
        activation.shows<MoskvActivationFragment>()
        // The wizard falls back to the phone stage instead of listing children.
        waitUntil("phone stage") { activation.visible(R.id.moskv_activation_phone_number_stage) }
        assertFalse(activation.visible(R.id.moskv_activation_selection_stage))
    }
}
