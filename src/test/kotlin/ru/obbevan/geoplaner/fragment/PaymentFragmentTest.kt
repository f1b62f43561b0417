/*
 * Tests the payment screen opened from the side menu. It covers the per-tracker charge breakdown
 * with the next charge date and total, the payment history, the top-up dialog and its hand-off to
 * the card payment screen, and the agreement asked before recurrent payments. It also covers
 * pausing and resuming trackers, cancelling autopayments, reloading on a balance broadcast, and
 * failed loads. Accounts and payments are set up through the test server and the app's own API
 * client before the screen opens, so the first load already sees them. Each map activity started
 * goes into a shared list, so the teardown can stop its live-map timer.
 */
package ru.obbevan.geoplaner.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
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
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.PaymentsDTO
import ru.tinkoff.acquiring.sdk.PaymentStandInActivity
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar

class PaymentFragmentTest : AppTest() {

    /**
     * Every map activity a test starts is added here; stopPolling relies on this list to reach
     * their fragments.
     */
    private val maps = mutableListOf<MapActivity>()

    /** The live map polls on its own thread; stop it so it does not outlive the test. */
    @After
    fun stopPolling() {
        // Only MapNowFragment instances are stopped; a null timer means there is nothing to
        // cancel.
        maps.flatMap { it.supportFragmentManager.fragments }.filterIsInstance<MapNowFragment>().forEach { it.timer?.cancel() }
    }

    /** An account (password secret1) with trackers of these names. Returns phone and tracker ids. */
    private fun seed(vararg names: String): Pair<String, List<Long>> {
        val phone = newPhone()
        // Each name becomes one tracker object in the seeded account.
        val ids = server.seedAccount(JsonObject().apply {
            addProperty("phone", phone)
            addProperty("password", "secret1")
            addProperty("fio", "Иванов Иван")
            addProperty("email", "ivanov@example.com")
            add("trackers", JsonArray().apply { names.forEach { n -> add(JsonObject().apply { addProperty("name", n) }) } })
        }).getAsJsonArray("trackerIds").map { it.asLong }
        return phone to ids
    }

    /** A card payment completed elsewhere (server side): an order, then its paid answer. */
    private fun paidElsewhere(phone: String, rubles: Long, rebillId: Long? = null) {
        // A separate session is opened for these API calls, independent of the one the app logs in
        // with later.
        val sid = app.apiClient.startSession(phone, "secret1")
        val dto = PaymentsDTO().apply {
            userId = server.profile(phone).get("userId").asLong
            amount = BigDecimal(rubles)
            // The order is marked reccurent only when a rebill id is given; the autopayment test
            // relies on that to get a recurrent entry.
            reccurent = rebillId != null
        }
        // The server returns the new order's id, which the update below needs to address the same
        // order.
        dto.id = app.apiClient.createPayment(sid, dto)
        // this.rebillId names the DTO property, because a bare rebillId inside apply resolves to
        // the parameter. success true with paymentId 1 makes the order count as paid.
        app.apiClient.updatePayment(sid, dto.apply { success = true; paymentId = 1L; this.rebillId = rebillId })
    }

    /** The README start with a saved login, then the side menu's "payment" row. */
    private fun openPayments(phone: String): Pair<MapActivity, PaymentFragment> {
        // The activity is recorded for stopPolling before anything else can fail.
        val map = startLoggedIn(phone).also { maps.add(it) }
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_payment) != null }
        map.click(R.id.menu_payment)
        // Both the history list and the balance details must be visible. The fragment lookup is
        // repeated on each check because the fragment may not exist yet.
        waitUntil("payment screen loaded") {
            val f = map.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as? PaymentFragment
            f?.view?.findViewById<View>(R.id.payment_user_history)?.visibility == View.VISIBLE &&
                f.requireView().findViewById<View>(R.id.payment_balance_details_layout).visibility == View.VISIBLE
        }
        // Looked up again after the wait; the cast fails if another fragment holds the container.
        return map to map.supportFragmentManager.findFragmentById(R.id.map_fragment_container) as PaymentFragment
    }

    private fun PaymentFragment.text(id: Int): String = requireView().findViewById<TextView>(id).text.toString()

    private fun PaymentFragment.list(id: Int): RecyclerView =
        requireView().findViewById<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 600, 2000) }

    private fun RecyclerView.rowText(position: Int, id: Int): String =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /** Presses the button labelled [label] of the newest shown dialog that has it. */
    private fun press(which: Int, label: String) {
        // Only framework android.app.AlertDialog instances are searched, matched on both the
        // button index and its label; the last match in the shown-dialogs list wins.
        var found: AlertDialog? = null
        waitUntil("dialog button '$label'") {
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && it.getButton(which)?.text?.toString() == label }
            found != null
        }
        found!!.press(which)
    }

    /**
     * Reads the status from the server's profile, not the app's; first throws if the id is
     * missing.
     */
    private fun trackerStatus(phone: String, id: Long): String = server.profile(phone).getAsJsonArray("trackers")
        .map { it.asJsonObject }.first { it.get("trackerId").asLong == id }.get("status").asString

    /** The top-up dialog opened from the payment screen, with [sum] typed. */
    private fun PaymentFragment.topUpDialog(sum: String): PaymentTopUpDialogFragment {
        requireView().findViewById<View>(R.id.payment_topup).performClick()
        // The dialog fragment is found by its tag and must be resumed before its inflated view is
        // used.
        waitUntil("top-up dialog") { parentFragmentManager.findFragmentByTag("topup")?.isResumed == true }
        val dialog = parentFragmentManager.findFragmentByTag("topup") as PaymentTopUpDialogFragment
        // setText runs any text watchers on the field, which is how proceed's enabled state
        // follows the sum in the validation test.
        dialog.inflatedView!!.findViewById<AppCompatEditText>(R.id.payment_topup_sum).setText(sum)
        return dialog
    }

    /** The card payment screen started for a result, if any (other started screens are skipped). */
    private fun MapActivity.cardScreen(): Intent? {
        // Each call consumes entries from the activity's started-for-result queue and skips any
        // other screen, so the same intent is never returned twice; null means the queue ran
        // empty.
        while (true) {
            val next = shadowOf(this).nextStartedActivityForResult ?: return null
            if (next.intent.component?.className == PaymentStandInActivity::class.java.name) return next.intent
        }
    }

    /** Proceeds and waits for the card payment screen; returns its intent. */
    private fun MapActivity.proceedToCardScreen(dialog: PaymentTopUpDialogFragment): Intent {
        dialog.inflatedView!!.findViewById<View>(R.id.payment_topup_proceed).performClick()
        var started: Intent? = null
        // The intent is kept from inside the condition because cardScreen consumes it, and a
        // second call would not see it again.
        waitUntil("card payment screen") { started = cardScreen(); started != null }
        return started!!
    }

    @Test
    fun paymentScreenShowsChargeDateTrackerRowsTotalAndHistory() {
        val (phone, ids) = seed("Маша", "Петя")
        paidElsewhere(phone, 1234)
        app.apiClient.startSession(phone, "secret1").let { app.apiClient.pauseTracker(it, ids[1]) }
        val (_, payments) = openPayments(phone)

        // The day is set to 1 before adding a month, so a 31st never clamps into a shorter month.
        // Any day of one month yields the 1st of the next, and December rolls over to January of
        // the next year.
        val charge = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); add(Calendar.MONTH, 1)
        }
        assertEquals(SimpleDateFormat("dd.MM.yy").format(charge.time) + " к списанию: ",
            payments.text(R.id.payment_balance_details_overview))
        val trackers = payments.list(R.id.payment_balance_details_trackers)
        assertEquals(2, trackers.adapter!!.itemCount)
        assertEquals("Маша", trackers.rowText(0, R.id.payment_details_tracker_name))
        // The active tracker costs 150.0₽ and the paused one 0.0₽, which gives the 150.0₽ total
        // below.
        assertEquals("150.0₽", trackers.rowText(0, R.id.payment_details_tracker_amount))
        assertEquals("Петя", trackers.rowText(1, R.id.payment_details_tracker_name))
        assertTrue(trackers.rowText(1, R.id.payment_details_tracker_change_date).startsWith("Приостановлен "))
        assertEquals("0.0₽", trackers.rowText(1, R.id.payment_details_tracker_amount))
        assertEquals("150.0₽", payments.text(R.id.payment_details_total))
        // paidElsewhere got no rebill id, so there is no autopayment and its empty label shows.
        assertEquals(View.VISIBLE, payments.requireView().findViewById<View>(R.id.payment_recurrent_details_empty).visibility)

        val history = payments.list(R.id.payment_user_history)
        assertEquals(1, history.adapter!!.itemCount)
        assertEquals("Пополнение", history.rowText(0, R.id.payment_history_item_operation))
        // The 1234-ruble payment is formatted with a grouping comma, and the balance after this
        // single top-up equals it.
        assertEquals("1,234₽", history.rowText(0, R.id.payment_history_item_sum))
        assertEquals("Баланс: 1,234₽", history.rowText(0, R.id.payment_history_item_balance))
    }

    @Test
    fun topUpWithTheStandInsDefaultAnswerPaysNothingAndReloads() {
        val (phone, _) = seed("Маша")
        val (map, payments) = openPayments(phone)
        val dialog = payments.topUpDialog("500")
        val cardScreen = map.proceedToCardScreen(dialog)

        // Proceeding has already created the order on the server with the typed amount, before any
        // card answer.
        val order = server.account(phone).getAsJsonArray("payments").single().asJsonObject
        assertEquals(500, order.get("amount").asInt)

        // The card screen is built from the captured intent, and its own result code and data are
        // handed back to the map activity as its result.
        val screen = Robolectric.buildActivity(PaymentStandInActivity::class.java, cardScreen).setup().get()
        shadowOf(map).receiveResult(cardScreen, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        val profileBefore = app.userContext.userProfile
        // Reloading replaces the profile object, so identity inequality with the captured one
        // shows the reload happened.
        waitUntil("profile refreshed") { app.userContext.userProfile !== profileBefore }
        // That answer leaves the order unpaid, and balance and history stay at zero.
        assertFalse(server.account(phone).getAsJsonArray("payments").single().asJsonObject.get("success").asBoolean)
        assertEquals(0, server.profile(phone).get("prfBalance").asInt)
        assertEquals(0, app.userContext.userProfile.prfBalance.toInt())
        assertEquals(0, payments.list(R.id.payment_user_history).adapter!!.itemCount)
    }

    @Test
    fun topUpThatTheTestAnswersAsPaidIsReportedAndTheBalanceAndHistoryRefresh() {
        val (phone, _) = seed("Маша")
        val (map, payments) = openPayments(phone)
        val cardScreen = map.proceedToCardScreen(payments.topUpDialog("300"))

        // The test's own call: a paid answer, as a real card screen would give it.
        shadowOf(map).receiveResult(cardScreen, Activity.RESULT_OK,
            Intent().putExtra("extra_payment_id", 987654L).putExtra("extra_rebill_id", null as String?))

        // After the paid answer the history gains one row, and the server records success, the
        // payment id from the extras and a balance of 300.
        val history = payments.requireView().findViewById<RecyclerView>(R.id.payment_user_history)
        waitUntil("history row") { (history.adapter?.itemCount ?: 0) == 1 }
        val reported = server.account(phone).getAsJsonArray("payments").single().asJsonObject
        assertTrue(reported.get("success").asBoolean)
        assertEquals(987654L, reported.get("paymentId").asLong)
        assertEquals(300, server.profile(phone).get("prfBalance").asInt)
        assertEquals(300, app.userContext.userProfile.prfBalance.toInt())
        // Below a thousand there is no grouping comma, so 300 shows as 300₽.
        assertEquals("Баланс: 300₽", payments.list(R.id.payment_user_history).rowText(0, R.id.payment_history_item_balance))
    }

    @Test
    fun topUpRefusesAnEmptyOrNonNumericAmount() {
        val (phone, _) = seed("Маша")
        val (map, payments) = openPayments(phone)
        val dialog = payments.topUpDialog("")
        val proceed = dialog.inflatedView!!.findViewById<View>(R.id.payment_topup_proceed)
        // Proceed is enabled only for a numeric sum: empty and "12a" keep it off, and "12" turns
        // it on.
        assertFalse(proceed.isEnabled)
        dialog.inflatedView!!.findViewById<AppCompatEditText>(R.id.payment_topup_sum).setText("12a")
        assertFalse(proceed.isEnabled)
        dialog.inflatedView!!.findViewById<AppCompatEditText>(R.id.payment_topup_sum).setText("12")
        assertTrue(proceed.isEnabled)

        dialog.inflatedView!!.findViewById<AppCompatEditText>(R.id.payment_topup_sum).setText("")
        // performClick runs the click listener even on a disabled view, so this checks that the
        // handler itself refuses an empty sum: the dialog closes with no order and no card screen.
        proceed.performClick()
        waitUntil("dialog closed") { dialog.dialog == null || !dialog.dialog!!.isShowing }
        assertEquals(0, server.account(phone).getAsJsonArray("payments").size())
        assertEquals(null, map.cardScreen())

        app.userContext.sessionId = "expired"                                        // the order is refused
        // A fresh dialog with a valid sum; the refused order must end in the error toast with the
        // loading dialog closed.
        payments.topUpDialog("100").inflatedView!!.findViewById<View>(R.id.payment_topup_proceed).performClick()
        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        assertFalse(payments.loadingDialog.isShowing)
    }

    @Test
    fun recurrentSwitchAsksForTheAgreementUntilItIsAccepted() {
        val (phone, _) = seed("Маша")
        val (_, payments) = openPayments(phone)
        val dialog = payments.topUpDialog("100")
        val switch = dialog.inflatedView!!.findViewById<Switch>(R.id.payment_topup_recurrent_switch)
        val fm = payments.parentFragmentManager
        // The agreement is a DialogFragment tagged "legal" holding an androidx AlertDialog, which
        // press does not search, so its buttons are clicked directly.
        fun agreement(): androidx.appcompat.app.AlertDialog {
            waitUntil("agreement") { (fm.findFragmentByTag("legal") as? DialogFragment)?.dialog?.isShowing == true }
            return (fm.findFragmentByTag("legal") as DialogFragment).dialog as androidx.appcompat.app.AlertDialog
        }

        switch.performClick()
        // Back does not dismiss the agreement.
        agreement().also { it.onBackPressed(); assertTrue(it.isShowing) }
        agreement().getButton(DialogInterface.BUTTON_NEGATIVE).also { assertEquals("Отмена", it.text.toString()) }.performClick()
        waitUntil("agreement closed") { fm.findFragmentByTag("legal") == null }
        // Cancelling closes the agreement, leaves the switch off and stores no acceptance.
        assertFalse(switch.isChecked)
        assertFalse(app.sharedPreferences.getBoolean("recurrent_agreement_accepted", false))

        switch.performClick()
        agreement().getButton(DialogInterface.BUTTON_POSITIVE).also { assertEquals("Принимаю", it.text.toString()) }.performClick()
        waitUntil("agreement closed") { fm.findFragmentByTag("legal") == null }
        // Accepting turns the switch on and stores the flag in shared preferences.
        assertTrue(switch.isChecked)
        assertTrue(app.sharedPreferences.getBoolean("recurrent_agreement_accepted", false))

        // With the flag stored, turning the switch off and on again asks for nothing and leaves it
        // on.
        switch.performClick()
        switch.performClick()
        waitUntil("no agreement asked") { fm.findFragmentByTag("legal") == null }
        assertTrue(switch.isChecked)
    }

    @Test
    fun pauseAndResumeATrackerFromItsRowWhileADeactivatedRowIgnoresTaps() {
        val (phone, ids) = seed("Маша", "Вася")
        app.apiClient.startSession(phone, "secret1").let {
            // The second tracker is paused and then deactivated through the API before the screen
            // opens.
            app.apiClient.pauseTracker(it, ids[1]); app.apiClient.deactivateTracker(it, ids[1])
        }
        val (_, payments) = openPayments(phone)
        // Lays the list out again on each tap so the holder for that position is current.
        fun tap(position: Int) = payments.list(R.id.payment_balance_details_trackers)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()

        /** A refused pause or resume of row [position]: the details come back as they were. */
        fun refused(position: Int) {
            // The session and toast count are saved so the session can be restored and a new toast
            // told apart from earlier ones with the same text.
            val (session, toasts) = app.userContext.sessionId to ShadowToast.shownToastCount()
            app.userContext.sessionId = "expired"
            tap(position)
            press(DialogInterface.BUTTON_POSITIVE, "Ок")
            waitUntil("error toast") { ShadowToast.shownToastCount() > toasts && latestToast()!!.startsWith("Ошибка при обновлении данных.") }
            // After the refusal the loading indicator is gone and the details are shown again.
            assertEquals(View.GONE, payments.requireView().findViewById<View>(R.id.payment_balance_details_loading).visibility)
            assertEquals(View.VISIBLE, payments.requireView().findViewById<View>(R.id.payment_balance_details_layout).visibility)
            app.userContext.sessionId = session
        }

        val dialogs = ShadowDialog.getShownDialogs().size
        tap(1)
        // Tapping the deactivated row opens no dialog, so the number of shown dialogs stays the
        // same.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        // A refused pause comes first; the successful pause that follows shows the failure left
        // the row usable.
        refused(0)
        tap(0)
        press(DialogInterface.BUTTON_POSITIVE, "Ок")
        waitUntil("paused toast") { latestToast() == "Обслуживание приостановлено" }
        // The server now reports the first tracker as PAUSED, and the row shows the paused text.
        assertEquals("PAUSED", trackerStatus(phone, ids[0]))
        waitUntil("paused row") {
            payments.list(R.id.payment_balance_details_trackers)
                .rowText(0, R.id.payment_details_tracker_change_date).startsWith("Приостановлен ")
        }

        // The same tap on a paused row resumes it, again after a refused attempt.
        refused(0)
        tap(0)
        press(DialogInterface.BUTTON_POSITIVE, "Ок")
        waitUntil("resumed toast") { latestToast() == "Обслуживание возобновлено" }
        assertEquals("ACTIVATED", trackerStatus(phone, ids[0]))
        // The deactivated tracker is untouched throughout.
        assertEquals("DEACTIVATED", trackerStatus(phone, ids[1]))
    }

    @Test
    fun cancellingAnAutopaymentDiscardsItsOrderAndShowsTheEmptyLabel() {
        val (phone, _) = seed("Маша")
        paidElsewhere(phone, 200, rebillId = 55551234L)
        // A paid order with a rebill id yields one entry in the account's recurrent list; its
        // orderId is kept to check that answering No leaves it.
        val order = server.account(phone).getAsJsonArray("recurrent").single().asJsonObject.get("orderId").asLong
        val (_, payments) = openPayments(phone)
        val list = payments.list(R.id.payment_recurrent_details_list)
        assertEquals("200₽", list.rowText(0, R.id.payment_recurrent_detail_sum))
        // The masked card number ends with the last four digits of the rebill id passed above.
        assertEquals("**** 1234", list.rowText(0, R.id.payment_recurrent_detail_card_num))

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.payment_recurrent_detail_cancel).performClick()
        press(DialogInterface.BUTTON_NEGATIVE, "Нет")
        // Answering No keeps the same order.
        assertEquals(order, server.account(phone).getAsJsonArray("recurrent").single().asJsonObject.get("orderId").asLong)

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.payment_recurrent_detail_cancel).performClick()
        press(DialogInterface.BUTTON_POSITIVE, "Да")
        waitUntil("cancel toast") { latestToast() == "Автоплатёж отключен." }
        // Yes removes the entry on the server; the screen then shows the empty label and hides the
        // autopayment details.
        assertEquals(0, server.account(phone).getAsJsonArray("recurrent").size())
        waitUntil("empty label") {
            payments.requireView().findViewById<View>(R.id.payment_recurrent_details_empty).visibility == View.VISIBLE
        }
        assertEquals(View.GONE, payments.requireView().findViewById<View>(R.id.payment_recurrent_payments_details_layout).visibility)
    }

    @Test
    fun balancePushReloadsTheScreen() {
        val (phone, _) = seed("Маша")
        val (_, payments) = openPayments(phone)
        // This payment is made after the screen loaded, so only a reload can show it.
        paidElsewhere(phone, 700)

        // The balanceUpdated local broadcast causes that reload: the history gains the 700-ruble
        // row, and the app's profile balance follows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("balanceUpdated"))
        waitUntil("new history row") { payments.list(R.id.payment_user_history).adapter!!.itemCount == 1 }
        assertEquals(700, app.userContext.userProfile.prfBalance.toInt())
    }

    @Test
    fun failedLoadHidesTheBalanceBlockAndSaysSo() {
        val (phone, _) = seed("Маша")
        val map = startLoggedIn(phone).also { maps.add(it) }
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_payment) != null }
        // An invalid session makes the screen's load fail.
        app.userContext.sessionId = "expired"
        map.click(R.id.menu_payment)

        waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        // After the failure the whole balance block and the history list are hidden.
        waitUntil("balance block hidden") {
            map.findViewById<View>(R.id.payment_balance_details)?.visibility == View.GONE
        }
        assertEquals(View.GONE, map.findViewById<View>(R.id.payment_user_history).visibility)
    }

    @Test
    fun aFailedProfileLoadSaysSoAndLeavingWhileTheBalanceLoadsDoesNotCrash() {
        val (phone, _) = seed("Маша")
        val map = startLoggedIn(phone).also { maps.add(it) }
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_payment) != null }
        val trackers = app.userContext.userProfile.trackers
        app.userContext.userProfile.trackers = null                                  // the profile not loaded yet
        // With trackers missing and the server unreachable, opening the screen must end in the
        // error toast.
        serverDown {
            map.click(R.id.menu_payment)
            waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        }
        // Leaves the screen through the back stack before the trackers are restored.
        map.supportFragmentManager.popBackStackImmediate()
        app.userContext.userProfile.trackers = trackers

        synchronized(server) {                                                       // the stand-in answers nothing meanwhile
            map.click(R.id.menu_payment)
            // waitUntil serves here as a 500 ms pause: the condition turns true only once that
            // time has passed, giving the loads time to start.
            val end = System.currentTimeMillis() + 500
            waitUntil("loads under way") { System.currentTimeMillis() > end }
            // Leaving while the requests are held must not crash.
            map.supportFragmentManager.popBackStackImmediate()
        }
        // The server's monitor is released before settle; the test passes if nothing throws.
        settle()
    }
}
