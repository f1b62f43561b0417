// Small replacement for Firebase Cloud Messaging's message (com.google.firebase.messaging,
// firebase-messaging), which is not served on the registry here: what the app reads of a push,
// its data map and its notification body.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    /** The notification part of a push (title and body shown by the system). */
    class Notification(val body: String?)
}
