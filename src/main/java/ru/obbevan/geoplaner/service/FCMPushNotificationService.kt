/*
 * Receives Firebase Cloud Messaging events: each new token is sent to the server, and each
 * incoming push becomes a system notification. The text of that notification is also searched for
 * fixed phrases, and each phrase that matches sends its own in-process local broadcast
 * ("trackerActivated", "newSupportMessage", "balanceUpdated") for other screens to react to. A
 * notification payload takes precedence, and the data field "message" is read only when no
 * notification payload is present. Token registration reads the session id from the Geoplaner
 * application's userContext, so it only happens while a session exists.
 */
package ru.obbevan.geoplaner.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.PushNotificationPlatform

class FCMPushNotificationService : FirebaseMessagingService() {

    /**
     * Lazy, so the application is only cast to Geoplaner on first use; a different application
     * class would throw ClassCastException there.
     */
    val apiClient: ApiClient by lazy { (application as Geoplaner).apiClient }

    val log = AnkoLogger(FCMPushNotificationService::class.java)

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        log.info("Refreshed FCM notification token: $newToken")
        registerToken(newToken)
    }

    // Broadcasts are chosen by matching known server message texts.
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.notification != null) {
            showNotification(remoteMessage.notification?.body.toString())
            // Checks are independent ifs, so a text containing several phrases sends several
            // broadcasts.
            if (remoteMessage.notification?.body.toString().contains("Часы-телефон успешно настроены и активированы!")) {
                sendTrackerActivationBroadcast()
            }
            if (remoteMessage.notification?.body.toString().contains("Вам поступило новое сообщение от службы поддержки OBBEVAN")) {
                sendNewSupportMessageBroadcast()
            }
            if (remoteMessage.notification?.body.toString().contains("Ваш счет пополнен")) {
                sendBalanceUpdatedBroadcast()
            }
        } else if (remoteMessage.data["message"] != null) {
            showNotification(remoteMessage.data["message"]!!)
            if (remoteMessage.data["message"]!!.contains("Часы-телефон успешно настроены и активированы!")) {
                sendTrackerActivationBroadcast()
            }
            if (remoteMessage.data["message"]!!.contains("Вам поступило новое сообщение от службы поддержки OBBEVAN")) {
                sendNewSupportMessageBroadcast()
            }
            if (remoteMessage.data["message"]!!.contains("Ваш счет пополнен")) {
                sendBalanceUpdatedBroadcast()
            }
        }
    }

    private fun showNotification(message: String) {
        val intent = intentFor<MainActivity>()
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the pending intent fire only once, and CLEAR_TOP brings an existing
        // MainActivity forward instead of stacking another.
        val pendingIntent = PendingIntent.getActivity(baseContext, 0, intent,
            PendingIntent.FLAG_ONE_SHOT)
        // From Android O, notifications need a channel, taken from the Geoplaner application;
        // older versions use the channel-less builder.
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(baseContext, (application as Geoplaner).notificationChannelId)
            } else {
                @Suppress("DEPRECATION")
                NotificationCompat.Builder(baseContext)
            })
            .setSmallIcon(R.drawable.ic_stat_drop)
            .setContentTitle("Geoplaner")
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing ID 0 makes each new push replace the previous notification instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notification)
    }

    private fun sendTrackerActivationBroadcast() {
        // Local broadcasts carry no extras; receivers learn only the action name.
        val broadcastIntent = Intent("trackerActivated")
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun sendNewSupportMessageBroadcast() {
        val broadcastIntent = Intent("newSupportMessage")
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun sendBalanceUpdatedBroadcast() {
        val broadcastIntent = Intent("balanceUpdated")
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun registerToken(token: String) {
        // Starts on the main dispatcher and moves only the network call to IO; any exception,
        // including one from the API call, is logged and the token is not retried.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Without a session the token is silently dropped; nothing here registers it
                // later.
                if (sessionId != null) {
                    withContext(Dispatchers.IO) {
                        apiClient.registerNotificationToken(sessionId!!, PushNotificationPlatform.ANDROID, token)
                    }
                }
            } catch (ex: Exception) {
                log.error("Can't register notification token: ${ex.message}")
            }
        }
    }

    /**
     * Read fresh on each access, so it reflects the current login state rather than a cached
     * value.
     */
    val sessionId: String?
        get() = (application as Geoplaner).userContext.sessionId
}
