/*
 * Startup screen that records push-notification extras from the launching intent and then decides
 * where to send the user. Notification values are copied into shared preferences before any
 * routing. While the first-launch flag is unset the tutorial opens. Otherwise, stored credentials
 * start a session in a coroutine, and missing credentials or any failure open the login screen.
 * The user context, API client and preferences all come lazily from the Geoplaner application
 * object.
 */
package ru.obbevan.geoplaner.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient

class MainActivity : AppCompatActivity() {

    val log: AnkoLogger = AnkoLogger(MainActivity::class.java)

    /**
     * Each service is looked up on the application object on first access and cached after that.
     */
    val userContext: UserContext by lazy { (application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (application as Geoplaner).apiClient }
    val sharedPreferences: SharedPreferences by lazy { (application as Geoplaner).sharedPreferences }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash theme is set before super.onCreate so it is in place before the layout is
        // inflated.
        setTheme(R.style.Splash)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Extras are copied as given; a message or type key that is absent leaves the matching
        // preference untouched.
        if (this.getIntent().getExtras() != null) {
            if (this.getIntent().getExtras()!!.containsKey("notification_message")) {
                sharedPreferences.edit().putString("notification_message", this.getIntent().getExtras()!!.getString("notification_message")).apply()
            }
            if (this.getIntent().getExtras()!!.containsKey("pushType")) {
                val pushType = this.getIntent().getExtras()!!.get("pushType")
                // The raw extra is matched against fixed strings, so any other push type stores
                // nothing.
                when (pushType) {
                    "SCHOOL" -> {
                        if (this.getIntent().getExtras()!!.containsKey("trackerId")) {
                            // The id arrives as a string and is parsed to Long; a non-numeric
                            // value throws here. School pushes store it under courseTrackerId,
                            // while audio and image message pushes use trackerId.
                            sharedPreferences.edit().putLong("courseTrackerId", this.getIntent().getExtras()!!.getString("trackerId")!!.toLong()).apply()
                        }
                        if (this.getIntent().getExtras()!!.containsKey("courseId")) {
                            sharedPreferences.edit().putLong("courseId", this.getIntent().getExtras()!!.getString("courseId")!!.toLong()).apply()
                        }
                    }
                    "NEW_AUDIO_MSG" -> {
                        if (this.getIntent().getExtras()!!.containsKey("trackerId")) {
                            sharedPreferences.edit().putLong("trackerId", this.getIntent().getExtras()!!.getString("trackerId")!!.toLong()).apply()
                        }
                    }
                    "NEW_IMG_MSG" -> {
                        if (this.getIntent().getExtras()!!.containsKey("trackerId")) {
                            sharedPreferences.edit().putLong("trackerId", this.getIntent().getExtras()!!.getString("trackerId")!!.toLong()).apply()
                        }
                    }
                }
            }
        }

        // Returning early skips the credential check on this launch once the tutorial is opened.
        if (checkFirstLaunch()) {
            return
        }

        checkLoginData()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun checkFirstLaunch(): Boolean {
        // The default of true counts a missing flag as a first launch; this method never sets the
        // flag itself.
        if (sharedPreferences.getBoolean("first_launch", true) && Build.VERSION.SDK_INT != 19) {
            startActivity(intentFor<TutorialActivity>())
            return true
        }
        return false
    }

    private fun checkLoginData() {
        // The elvis fallback treats a null stored value like an empty one; login is attempted only
        // when both values are non-empty.
        val phonenumber = sharedPreferences.getString("login-phonenumber", "") ?: ""
        val password = sharedPreferences.getString("login-password", "") ?: ""
        if (phonenumber.isNotEmpty() && password.isNotEmpty()) {
            (application as Geoplaner).login = phonenumber
            (application as Geoplaner).password = password
            startSession(phonenumber, password)
        } else {
            intentFor<LoginActivity>().let {
                // CLEAR_TASK with NEW_TASK drops this activity from the back stack, so pressing
                // Back cannot return to the splash screen.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(it)
            }
        }
    }

    private fun startSession(phonenumber: String, password: String) {
        // The coroutine runs on Main so that startActivity is called there, while both network
        // calls move to IO. The profile request needs the session id, so the two calls run one
        // after the other.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val sessionId = withContext(Dispatchers.IO) { apiClient.startSession(phonenumber, password) }
                (application as Geoplaner).userContext.userProfile = withContext(Dispatchers.IO) { apiClient.getProfile(sessionId) }
                toOperativeMod(sessionId)
            } catch (e: Exception) {
                // Any exception from either call is logged to Crashlytics and sends the user to
                // login with the same flags.
                FirebaseCrashlytics.getInstance().log(e.toString())
                intentFor<LoginActivity>().let {
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(it)
                }
            }
        }
    }

    fun toOperativeMod(sessionId: String) {
        // The session id is stored in the user context and also passed to the map screen as the
        // "sessionid" extra.
        userContext.sessionId = sessionId
        intentFor<MapActivity>("sessionid" to sessionId).let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(it)
        }
    }
}
