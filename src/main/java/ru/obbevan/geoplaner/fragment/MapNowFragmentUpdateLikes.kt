/*
 * Sends the new hearts count for the selected tracker to the server on the IO dispatcher. It then
 * reloads the profile through the host activity, so the label shows the server's count rather than
 * the argument.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity

internal suspend fun MapNowFragment.updateLikes(likesCount: Int) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.setTrackerHeartsCount(userContext.sessionId, userContext.userProfile.selectedTracker.trackerId, likesCount)
        }
        // This cast throws unless the host is a MapActivity. Any exception, including this one, is
        // only logged and leaves the label unchanged.
        userContext.userProfile = (activity as MapActivity).getUserProfile()
        view!!.findViewById<TextView>(R.id.map_now_like_count).text =
            userContext.userProfile.selectedTracker.heartsCount.toInt().toString()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log("$e")
        log.error(e.message)
    }
}
