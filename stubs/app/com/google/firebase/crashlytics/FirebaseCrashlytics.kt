// Plain stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): firebase-crashlytics
// is not served on the registry here. The app only adds log lines to crash reports; they go to
// android.util.Log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
