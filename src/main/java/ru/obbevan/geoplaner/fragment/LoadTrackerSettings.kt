/*
 * Prepares the settings screen for one tracker: loads the profile on an IO thread if it has no
 * tracker list, picks the tracker whose id is in the fragment arguments, copies its color and
 * frame into fragment fields, then refreshes the views from a main-thread coroutine.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obbevan.geoplaner.R

internal suspend fun TrackerSettingsFragment.loadTrackerSettings() {
    if (userContext.userProfile.trackers == null) {
        userContext.userProfile = withContext(Dispatchers.IO) {
            apiClient.getProfile(userContext.sessionId)
        }
    }
    // requireArguments throws when the fragment was created without arguments.
    tracker = userContext.userProfile.getTracker(requireArguments().getLong("trackerid"))
    currentColor = tracker.color
    currentFrame = tracker.frame
    // Stores the frame's enum ordinal, so the first constant gives 0.
    lastPosition = tracker.frame.ordinal
    GlobalScope.launch(Dispatchers.Main) {
        if(userContext.userProfile.trackers == null) {
            userContext.userProfile = withContext(Dispatchers.IO) {
                apiClient.getProfile(userContext.sessionId)
            }
        }
        updateData()
        requireView().findViewById<TextView>(R.id.tracker_settings_name).apply { isSelected = true }
    }
}
