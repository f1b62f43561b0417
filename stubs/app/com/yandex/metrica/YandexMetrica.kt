// Plain stand-in for the Yandex AppMetrica SDK (com.yandex.metrica): analytics is not rebuilt, and
// what the app reports is only kept in memory. The real SDK is served, but it throws
// "Invalid ApiKey" at start on the placeholder key the app's code passes to activate().
package com.yandex.metrica

import android.app.Application
import android.content.Context
import com.yandex.metrica.profile.UserProfile

object YandexMetrica {
    var config: YandexMetricaConfig? = null
        private set
    var activityAutoTracking = false
        private set
    var userProfileID: String? = null
        private set

    private val reported = mutableListOf<Pair<String?, UserProfile>>()

    /** Each reported profile with the profile ID in force when it was reported. */
    val reportedProfiles: List<Pair<String?, UserProfile>>
        get() = reported

    fun activate(context: Context, config: YandexMetricaConfig) {
        this.config = config
    }

    fun enableActivityAutoTracking(application: Application) {
        activityAutoTracking = true
    }

    fun setUserProfileID(profileID: String?) {
        userProfileID = profileID
    }

    fun reportUserProfile(profile: UserProfile) {
        reported += userProfileID to profile
    }
}
