package ru.obbevan.geoplaner.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.TrackerListDrawerAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.fragment.HistoryFragment
import ru.obbevan.geoplaner.fragment.MapNowFragment
import ru.obbevan.geoplaner.fragment.MenuFragment
import ru.obbevan.geoplaner.fragment.MoskvInfoFragment
import ru.obbevan.geoplaner.fragment.NotificationHistoryFragment
import ru.obbevan.geoplaner.fragment.PaymentFragment
import ru.obbevan.geoplaner.fragment.PhonebookFragment
import ru.obbevan.geoplaner.fragment.PlacesFragment
import ru.obbevan.geoplaner.fragment.PodcastFragment
import ru.obbevan.geoplaner.fragment.ProfileSettingsFragment
import ru.obbevan.geoplaner.fragment.SchoolFragment
import ru.obbevan.geoplaner.fragment.ShopBrowserFragment
import ru.obbevan.geoplaner.fragment.SupportFragment
import ru.obbevan.geoplaner.fragment.TrackerSettingsFragment
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ProfileDTO

/**
 * The main screen: a drawer layout whose container holds the current screen (the live map first),
 * a drawer with the user's trackers, and three navigation items (map, history, menu). The other
 * screens are added on top of the container and close themselves by popping the back stack.
 */
class MapActivity : AppCompatActivity() {

    /**
     * These are lazy so the application is read only after the activity is attached; it is not set
     * yet at construction.
     */
    val log = AnkoLogger(MapActivity::class.java)
    val userContext: UserContext by lazy { (application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (application as Geoplaner).apiClient }

    /** Shown while the first screen loads; MapNowFragment.initMap dismisses it. */
    val loadingDialog: ProgressDialog by lazy {
        indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    /** Whether the first animated zoom on the selected tracker happened (MapNowFragment). */
    var hasZoomedIn = false

    /** Whether the paused-service prompt was shown (MapNowFragmentInit). */
    var shownBalance = false

    /**
     * This is registered only between onResume and onPause.
     */
    private val resumeReceiver = ResumeReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        // Anko's dialog shows itself when created.
        loadingDialog
        // On recreation the fragment manager restores the current screen itself; replacing here
        // would swap it for a fresh map.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.map_fragment_container, MapNowFragment())
                .commit()
        }
        // The drawer list is vertical and not reversed.
        findViewById<RecyclerView>(R.id.map_tracker_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Each navigation item clears the screens opened on top before showing its own (see
        // showScreen).
        findViewById<View>(R.id.map_nav_map).setOnClickListener { showScreen(MapNowFragment()) }
        findViewById<View>(R.id.map_nav_history).setOnClickListener { showScreen(HistoryFragment()) }
        findViewById<View>(R.id.map_nav_menu).setOnClickListener { showScreen(MenuFragment()) }
        updateTrackersList()

        // This runs on the main thread in GlobalScope, so it is not cancelled if this activity is
        // destroyed first.
        GlobalScope.launch(Dispatchers.Main) { loadSession(this@MapActivity) }

        // Both extras come from the activity that started this one; "isWatches" picks the phone
        // book prompt over the plain success prompt.
        if (intent.getBooleanExtra("after-activation", false)) {
            if (intent.getBooleanExtra("isWatches", false)) {
                alert(ActivationPhonebookDialog(this)).show()
            } else {
                alert(ActivationSuccessDialog(this)).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A "trackerActivated" broadcast sent while the activity is paused is not delivered to
        // this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(resumeReceiver, IntentFilter("trackerActivated"))
    }

    override fun onPause() {
        // Unregisters before super, the reverse of the order in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resumeReceiver)
        super.onPause()
    }

    /** The card payment screen answers here (PaymentFragment.createPayment starts it). */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // findFragmentById returns the fragment added last to the container, so the result is
        // handled only while the payment screen is on top; otherwise it is dropped.
        val fragment = supportFragmentManager.findFragmentById(R.id.map_fragment_container)
        if (fragment is PaymentFragment && requestCode == fragment.REQUEST_CODE_PAYMENT) {
            GlobalScope.launch(Dispatchers.Main) {
                // Only RESULT_OK processes the payment; a cancel or any other code just re-reads
                // the profile.
                if (resultCode == RESULT_OK) {
                    paymentResultTask(this@MapActivity, data, fragment)
                } else {
                    refreshProfileTask(this@MapActivity, fragment)
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context routes every view inflation of this activity through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /** Re-reads the profile from the server; the caller stores it. */
    suspend fun getUserProfile(): ProfileDTO = withContext(Dispatchers.IO) { fetchProfile() }

    /**
     * Loads the profile into the user context and, as the start does, hands it on to the drawer and
     * to the live map when its set-up still waits for a profile; on a network error offers a retry.
     */
    fun loadProfile() {
        GlobalScope.launch(Dispatchers.Main) {
            val old = userContext.userProfile
            loadProfileTask(this@MapActivity)
            // The same object means loadProfileTask stored no new profile, so there is nothing to
            // pass on.
            if (userContext.userProfile === old) return@launch
            updateTrackersList()
            val fragment = supportFragmentManager.findFragmentById(R.id.map_fragment_container)
            // A null timer means the map's set-up has not run yet; a map already set up is left
            // alone.
            if (fragment is MapNowFragment && fragment.timer == null) fragment.init()
        }
    }

    /** Puts a fresh tracker list into the drawer. */
    fun updateTrackersList() {
        // Null trackers give an empty list. Passing false to swapAdapter keeps the existing row
        // views rather than recycling them all at once.
        findViewById<RecyclerView>(R.id.map_tracker_list).swapAdapter(
            TrackerListDrawerAdapter(userContext.userProfile.trackers ?: emptyList(), this) { id ->
                if (id == 0L) {
                    alert("Часы-телефон в процессе активации. Пожалуйста, подождите.", null, ActivationInProgressDialog()).show()
                } else {
                    setSelectedTracker(id)
                    findViewById<DrawerLayout>(R.id.map_layout).closeDrawers()
                }
            },
            false
        )
    }

    fun setSelectedTracker(trackerId: Long) {
        GlobalScope.launch(Dispatchers.Main) { MapActivitySetSelectedTracker(this@MapActivity, trackerId)() }
    }

    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.map_layout).openDrawer(GravityCompat.START)
    }

    /**
     * The tag "trackerSettingsFragment" lets the screen be found with findFragmentByTag;
     * TrackerSettingsCallback runs when no callback is given.
     */
    fun openTrackerSettings(trackerId: Long, callback: () -> Unit = TrackerSettingsCallback) {
        val fragment = TrackerSettingsFragment()
        fragment.arguments = Bundle().apply { putLong("trackerid", trackerId) }
        fragment.callback = callback
        supportFragmentManager.beginTransaction()
            .add(R.id.map_fragment_container, fragment, "trackerSettingsFragment")
            .addToBackStack(null)
            .commit()
    }

    fun openPayment() = open(PaymentFragment())

    fun openPodcast() = open(PodcastFragment())

    fun openProfileSettings() = open(ProfileSettingsFragment())

    fun openNotificationHistory() = open(NotificationHistoryFragment())

    fun openPlaces() = open(PlacesFragment())

    fun openSchool() = open(SchoolFragment())

    fun openSupportChat() = open(SupportFragment())

    /**
     * This is created without arguments, so the browser opens SHOP_URL.
     */
    fun openBrowserShop() = open(Fragment.instantiate(this, ShopBrowserFragment::class.java.name))

    /** The FAQ page in the shop's in-app browser. */
    fun openFaq() = open(ShopBrowserFragment().apply { arguments = Bundle().apply { putString("url", ShopBrowserFragment.FAQ_URL) } })

    fun openUserAgreement() {
        alert(getString(R.string.user_agreement), "Пользовательское соглашение") {
            negativeButton("Закрыть") {}
        }.show()
    }

    /** Marks or unmarks the three navigation items: map, history, menu. Each stays shown and opens its screen. */
    fun toggleMenuItems(map: Boolean, history: Boolean, menu: Boolean) {
        findViewById<View>(R.id.map_nav_map).isSelected = map
        findViewById<View>(R.id.map_nav_history).isSelected = history
        findViewById<View>(R.id.map_nav_menu).isSelected = menu
    }

    /** The phone book of the tracker just activated (extra "trackerId"). */
    fun toPhonebook() {
        val fragment = PhonebookFragment()
        // A missing "trackerId" extra gives 0.
        fragment.arguments = Bundle().apply { putLong("trackerId", intent.getLongExtra("trackerId", 0L)) }
        open(fragment)
    }

    /** The Moskvyonok screen of the tracker just activated (extra "trackerId"). */
    fun navigateToMoskv() {
        val fragment = MoskvInfoFragment()
        fragment.tracker = userContext.userProfile.getTracker(intent.getLongExtra("trackerId", 0L))
        open(fragment)
    }

    /** Asks for the passport data, or for the division code when the data is recorded. */
    fun checkPassport() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Any failure in either check is only logged; the user sees no prompt.
                if (userContext.userProfile.isPassportDataRecord) checkSimDivisionCode() else checkCorporateSim()
            } catch (e: Exception) {
                log.error(e.message)
            }
        }
    }

    fun requestPassport() {
        alert(
            "Для SIM-карты часов-телефона необходимо заполнить паспортные данные владельца.",
            "Паспортные данные",
            PassportDialogBuilder(this)
        ).show()
    }

    fun requestPassportDivisionCode() {
        alert(
            "Пожалуйста, укажите код подразделения, выдавшего паспорт.",
            "Требуются дополнительные данные",
            PassportDivisionCodeDialogBuilder(this)
        ).show()
    }

    fun setCurrentFragment(fragment: Fragment) {}

    /** Adds a screen on top of the current one; its back arrow pops it. */
    private fun open(fragment: Fragment) {
        // The screen beneath stays in place; back pops only this entry.
        supportFragmentManager.beginTransaction()
            .add(R.id.map_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** A navigation item: drops the screens added on top and shows its own. */
    private fun showScreen(fragment: Fragment) {
        // POP_BACK_STACK_INCLUSIVE with a null name pops every entry. Both steps are queued, so
        // the pop runs before the replace below.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.map_fragment_container, fragment)
            .commit()
    }
}
