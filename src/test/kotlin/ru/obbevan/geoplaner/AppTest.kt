package ru.obbevan.geoplaner

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity
import splitties.init.injectAsAppCtx
import standin.BackendStandIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs the app in Robolectric against the backend stand-in on 127.0.0.1 (one per JVM).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Built once per JVM and started on first use. The port comes from -Dstandin.port, or 8089
         * if it is unset.
         */
        val server: BackendStandIn by lazy { BackendStandIn(System.getProperty("standin.port", "8089").toInt()).start() }
        /**
         * A per-JVM start in steps of 1000, for example nanoTime % 1000000 = 123456 gives
         * 79123456000; each newPhone call then adds 1, so the first is 79123456001.
         */
        private val phones = AtomicLong(79000000000L + (System.nanoTime() % 1000000L) * 1000L)

        /** A phone number no other test uses, digits only. */
        fun newPhone(): String = phones.incrementAndGet().toString()
    }

    val app: Geoplaner get() = RuntimeEnvironment.getApplication() as Geoplaner

    @Before
    fun startServer() {
        // Reading the lazy property starts the server when the first test runs.
        server
        app.injectAsAppCtx()                 // on a device App Startup's provider does it; Robolectric runs no provider
    }

    /** Lets requests still under way finish inside this test, so that none lands in the next one. */
    @After
    fun settle() {
        // A fixed 500 ms, spent whether or not anything is still pending.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // Its one instance is a static that outlives the test: a fresh one per test keeps the receivers
        // of this test's screens (never paused) from hearing the next test's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the main looper and the IO threads run until [done] holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // done is checked before the clock, so a condition that already holds returns even
            // when the timeout has passed.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Each round moves the main looper clock on by 50 ms but takes only about 5 ms of wall
            // time, so posted delays run about ten times faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Runs [block] with the backend stand-in down, and brings it back up afterwards. */
    fun serverDown(block: () -> Unit) {
        server.stop()
        // The server is restarted in finally, so a failed assertion inside block still leaves it
        // up for the next test.
        try { block() } finally { server.start() }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the app with a saved login (password secret1) and follows it to the main screen. */
    fun startLoggedIn(phone: String, push: Intent? = null): MapActivity {
        // apply updates the in-memory preferences at once, so MainActivity finds the login without
        // waiting for the disk write.
        app.sharedPreferences.edit().putBoolean("first_launch", false)
            .putString("login-phonenumber", phone).putString("login-password", "secret1").apply()
        return follow(launch(MainActivity::class.java, push)) as MapActivity
    }

    /** Waits for [from] to start an activity of the app and launches it (system requests such as permissions are passed over). */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitUntil("an activity started by ${from.javaClass.simpleName}") {
            // nextStartedActivity removes each intent it returns, so starts without a component
            // are consumed and skipped.
            next = shadowOf(from).nextStartedActivity; next != null && next!!.component != null
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        return launch(cls, next)
    }

    fun nextStarted(from: Activity): Intent? = shadowOf(from).peekNextStartedActivity()

    fun Activity.view(id: Int): View = findViewById(id)
    fun Activity.type(id: Int, text: String) { findViewById<EditText>(id).setText(text) }
    fun Activity.click(id: Int) { assertNotNull(findViewById<View>(id).performClick()) }
    fun Activity.textOf(id: Int): String = findViewById<TextView>(id).text.toString()

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Waits for a shown AlertDialog whose title is [title]. */
    fun alertTitled(title: String): AlertDialog {
        var found: AlertDialog? = null
        waitUntil("dialog '$title'") {
            // lastOrNull picks the newest matching dialog when several shown ones share the title.
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && shadowOf(it).title?.toString() == title }
            found != null
        }
        return found!!
    }

    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
