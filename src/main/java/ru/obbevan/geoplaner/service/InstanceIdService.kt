/*
 * Receives Firebase push-token refreshes and sends the new token to the app's server under the
 * current user session. onTokenRefresh reads the token and passes it to registerToken.
 * registerToken starts a coroutine on the main thread, skips the request when there is no session,
 * and runs the network call on the IO dispatcher. Any failure is only logged.
 */
package ru.obbevan.geoplaner.service

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.PushNotificationPlatform

class InstanceIdService : FirebaseInstanceIdService() {

    val log = AnkoLogger(InstanceIdService::class.java)

    /**
     * Resolved on first use from the application object, which must be a Geoplaner.
     */
    val apiClient: ApiClient by lazy {
        (application as Geoplaner).apiClient
    }

    override fun onTokenRefresh() {
        val fcm = FirebaseInstanceId.getInstance()
        val token = fcm.token
        log.info("Refreshed FCM notification token: $token")
        registerToken(token!!)

    }

    private fun registerToken(token: String) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // With no session the token is dropped here, not queued for later.
                if (sessionId != null) {
                    withContext(Dispatchers.IO) {
                        apiClient.registerNotificationToken(
                            sessionId!!, PushNotificationPlatform.ANDROID, token
                        )
                    }
                }
            } catch (e: Exception) {
                log.error("Can't register notification token: ${e.message}")
            }
        }

    }

    /**
     * Read fresh on each access from the shared user context, so it reflects the login state at
     * call time.
     */
    internal val sessionId: String?
        get() = (application as Geoplaner).userContext.sessionId


}
