// Small replacement for Firebase Cloud Messaging's service (com.google.firebase.messaging,
// firebase-messaging), which is not served on the registry here: the two callbacks the app
// overrides. The real service is started by Google Play services with a MESSAGING_EVENT intent
// and calls them; here nothing delivers pushes, so a caller (a test) calls them on the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    /** Called with a push message. */
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    /** Called when the registration token changes. */
    open fun onNewToken(token: String) {}

    /**
     * Gives no binder, so messages arrive only by direct calls.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
