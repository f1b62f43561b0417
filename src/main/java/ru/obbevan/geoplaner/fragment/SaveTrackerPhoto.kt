/*
 * Sends the tracker's photo request on the calling thread and lets any exception reach the caller.
 */
package ru.obbevan.geoplaner.fragment

import ru.obbevan.geoplaner.net.entity.PhotoRequest

internal fun TrackerSettingsFragment.saveTrackerPhoto(photoRequest: PhotoRequest) {
    apiClient.setProfileTrackerPhoto(userContext.sessionId, tracker.trackerId, photoRequest)
}
