package ru.obbevan.geoplaner.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivityCreatedLoader(@JvmField val fragment: ChatFragment) {
    suspend fun load() {
        // The profile is fetched only when trackers is null; an empty list counts as loaded.
        if (fragment.userContext.userProfile.trackers == null) {
            fragment.userContext.userProfile = withContext(Dispatchers.IO) {
                ProfileLoader(this@ActivityCreatedLoader).load()
            }
        }
        // Cached files are read before messages are loaded, so the merge sees cached messages.
        fragment.readCachedFiles()
        fragment.getMessages()
    }
}
