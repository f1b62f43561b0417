/*
 * Robolectric tests for the top-up screen. Every test starts a new instance through topUpScreen,
 * which passes a fixed contract id as an extra, and drives it with the AppTest helpers. One test
 * checks that the id is shown, copied to the clipboard and confirmed by a toast. Another registers
 * one bank as installed and reads the intents the row clicks start, in click order, from the
 * shadow activity's queue. The last checks that both the toolbar arrow and the back key finish the
 * activity.
 */
package ru.obbevan.geoplaner.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R

class MoskvPaymentActivityTest : AppTest() {

    /**
     * Each call launches a separate activity carrying the same id, so every assertion on
     * "7701234567" depends on this extra and its key.
     */
    private fun topUpScreen(): MoskvPaymentActivity = launch(MoskvPaymentActivity::class.java,
        Intent(app, MoskvPaymentActivity::class.java).putExtra("contractId", "7701234567"))

    /** Makes a launchable app of this package known to the package manager. */
    private fun installApp(packageName: String) {
        // Robolectric's package manager resolves this launcher intent only from what is registered
        // here, so one bank package counts as installed and the other as absent.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            // The resolve info needs an ActivityInfo with both package and class name; the bank
            // test checks only the package of the component on the intent started for it.
            activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" }
        })
    }

    @Test
    fun showsTheContractNumberAndCopiesIt() {
        val screen = topUpScreen()
        assertEquals("7701234567", screen.textOf(R.id.moskv_payment_activity_contactId))
        screen.click(R.id.moskv_payment_activity_copy)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy click puts the id as the text of the clip's first item, read back here through
        // the system clipboard service.
        assertEquals("7701234567", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Номер лицевого счёта был скопирован в буффер обмена", latestToast())
    }

    @Test
    fun bankRowsOpenTheInstalledBankAppOrItsStorePageAndMosRuOpensTheBrowser() {
        val screen = topUpScreen()
        installApp("ru.vtb24.mobilebanking.android")

        // No app is registered for this bank, so the click falls back to a VIEW intent on a market
        // store URI for the bank's package.
        screen.click(R.id.moskv_payment_activity_sberbank)
        // nextStartedActivity takes the next intent off the queue, so each read returns the intent
        // started by the click just before it.
        val store = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=ru.sberbankmobile", store.dataString)

        screen.click(R.id.moskv_payment_activity_vtb)
        val bank = shadowOf(screen).nextStartedActivity
        assertEquals("ru.vtb24.mobilebanking.android", bank.component!!.packageName)
        // The bitwise check passes whenever the NEW_TASK bit is set, whatever other flags the
        // intent carries.
        assertTrue(bank.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        screen.click(R.id.moskv_payment_activity_mos_portal)
        val portal = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, portal.action)
        // Only the host is compared, so the scheme and path of the portal URI are left open.
        assertEquals("www.mos.ru", portal.data!!.host)
    }

    @Test
    fun backArrowAndBackKeyClose() {
        val arrow = topUpScreen()
        arrow.click(R.id.moskv_payment_activity_bar_back)
        assertTrue(arrow.isFinishing)

        val key = topUpScreen()
        // onKeyDown must report the key as handled and finish the activity; a second launch is
        // needed because the first instance is already finishing.
        assertTrue(key.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(key.isFinishing)
    }
}
