/*
 * On any broadcast, fetches the user's profile on the IO dispatcher, stores it in the activity's
 * user context and then refreshes the tracker list on the main thread; an IOException is only
 * logged, so the previously stored profile stays in place.
 */
package ru.obbevan.geoplaner.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.net.entity.ProfileDTO

/**
 * Приёмник, перезагружающий профиль пользователя и список трекеров
 */
class ResumeReceiver(private val activity: MapActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val userContext = activity.userContext
                val userProfile: ProfileDTO = withContext(Dispatchers.IO) {
                    activity.apiClient.getProfile(activity.userContext.sessionId)
                }
                // Assigned only after the fetch succeeds, so the tracker list refresh below sees
                // the new profile.
                userContext.userProfile = userProfile
                activity.updateTrackersList()
            } catch (e: IOException) {
                activity.log.error("Can't get profile: ${e.message}")
            }
        }
    }
}
