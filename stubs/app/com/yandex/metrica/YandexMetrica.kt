// Plain stand-in for the Yandex AppMetrica SDK (com.yandex.metrica): analytics is not rebuilt, and
// only the profiles the app reports are kept in memory. The real SDK is served, but it throws
// "Invalid ApiKey" at start on the placeholder key the app's code passes to activate().
package com.yandex.metrica

import android.app.Application
import android.content.Context
import com.yandex.metrica.profile.UserProfile

object YandexMetrica {
    private val reported = mutableListOf<UserProfile>()

    /** Each reported profile, oldest first. */
    val reportedProfiles: List<UserProfile>
        get() = reported

    fun activate(context: Context, config: YandexMetricaConfig) {}

    fun enableActivityAutoTracking(application: Application) {}

    fun setUserProfileID(profileID: String?) {}

    /**
     * Kept in memory, never sent; the list is never cleared.
     */
    fun reportUserProfile(profile: UserProfile) {
        reported += profile
    }
}
