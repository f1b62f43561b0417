/*
 * Sets up the app's process and holds its shared state. At startup it initializes Firebase, makes
 * inflated views use a default font, logs uncaught exceptions before passing them on, registers a
 * notification channel and activates analytics. The same instance keeps preferences, the user
 * context, the API client and cached credentials. authorize fills any missing credentials from
 * preferences and then opens a session off the main thread.
 */
package ru.obbevan.geoplaner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ProfileDTO
import ru.obbevan.geoplaner.utils.Utils

class Geoplaner : MultiDexApplication() {
    val log = org.jetbrains.anko.AnkoLogger(javaClass)
    /**
     * Lazy, so the preferences are opened on first use, after the Application has a base context.
     */
    val sharedPreferences: SharedPreferences by lazy { getSharedPreferences("geoplaner", Context.MODE_PRIVATE) }
    val userContext = UserContext()
    var apiClient = ApiClient()
    val utils = Utils
    /**
     * Cached credentials; null means not loaded yet, and once set they are not re-read from
     * preferences.
     */
    var login: String? = null
    var password: String? = null
    val notificationChannelId = "geoplaner-notification-channel"

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Firebase's own init provider does not run everywhere the app runs; this is idempotent.
        FirebaseApp.initializeApp(this)

        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("Roboto-Regular.ttf")
                            .build()
                    )
                )
                .build()
        )

        // Log uncaught exceptions, then hand them to the previous handler
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, exc ->
            Log.println(Log.ERROR, thread.name, Log.getStackTraceString(exc))
            prevHandler.uncaughtException(thread, exc)
        }

        createNotificationChannel()

        YandexMetrica.activate(applicationContext, YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build())
        YandexMetrica.enableActivityAutoTracking(this)

    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ntfChannel = NotificationChannel(notificationChannelId, "Geoplaner", NotificationManager.IMPORTANCE_DEFAULT)
        ntfChannel.description = "Оповещения Geoplaner"
        // Runs on every onCreate; creating a channel with an existing id does not add a duplicate.
        mgr.createNotificationChannel(ntfChannel)
    }

    fun emptyContext() {
        // Resets to a blank profile and an empty session id, not null.
        userContext.userProfile = ProfileDTO()
        userContext.sessionId = ""
    }

    /**
     * Each credential is loaded separately: if only password is null, only it is read. If either
     * is still missing afterwards, SecurityException is thrown.
     */
    suspend fun authorize(): String {
        if (login == null)
            login = sharedPreferences.getString("login-phonenumber", null)
        if (password == null)
            password = sharedPreferences.getString("login-password", null)
        if (login == null || password == null)
            throw SecurityException("No saved credentials")

        // The session request runs on the IO dispatcher, so a main-thread caller only suspends.
        return withContext(Dispatchers.IO) {
            apiClient.startSession(login!!, password!!)
        }
    }
}
