/*
 * Merges freshly downloaded tracker messages into the chat fragment's message list, then refreshes
 * the view and the cache. A loading dialog stays up for the whole run. The download runs on the IO
 * dispatcher; the merge, view update and cache write run on the caller's dispatcher afterwards.
 * Any failure is logged and shown as an error toast.
 */
package ru.obbevan.geoplaner.fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.utils.TrackerMessage
import ru.obbevan.geoplaner.utils.TrackerMessage.MessageType.TRACKER
import splitties.init.appCtx
import splitties.toast.toast

class MessagesLoader(@JvmField val fragment: ChatFragment) {
    suspend fun load() {
        try {
            fragment.loadingDialog.show()
            val loadedMessages = withContext(Dispatchers.IO) {
                DownloadedMessagesLoader(this@MessagesLoader).load()
            }
            // Each downloaded item becomes a TRACKER message stamped with its timestamp in
            // milliseconds and the selected tracker's id, and it keeps the raw item in
            // trackerMessage.
            val loadedTrackerMessages = loadedMessages.map {
                TrackerMessage(
                    it.timestamp.time,
                    TRACKER,
                    fragment.userContext.userProfile.selectedTracker.trackerId
                ).apply { trackerMessage = it }
            }
            // Messages of every other type are kept as they are, whatever the download returned.
            val foreignMessages = fragment.messages
                .filter { it.type != TRACKER }
                .toMutableList()
            // Keep each tracker message only once, by its id
            val localMessages = (fragment.messages.filter { it.type == TRACKER } + loadedTrackerMessages)
                .distinctBy { it.trackerMessage!!.id }
            // Existing tracker messages come before loaded ones in the sum, so distinctBy keeps
            // the existing copy of a repeated id. For example, cached ids 1, 2 plus loaded 2, 3
            // give 1, 2 (cached), 3, and these come after all non-tracker messages.
            fragment.messages = (foreignMessages + localMessages).toMutableList()
            fragment.updateData()
            // writeCache runs only after the merged list is in place and the view is updated, so a
            // failure in either step skips it.
            fragment.writeCache()
            // The dialog is dismissed on both the success and the failure path.
            fragment.loadingDialog.dismiss()
        } catch (exception: Exception) {
            fragment.loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(exception.toString())
            fragment.log.error(exception.message)
            (fragment.context ?: appCtx).toast("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438 \u0434\u0430\u043d\u043d\u044b\u0445. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430 \u0447\u0435\u0440\u0435\u0437 \u043d\u0435\u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u0432\u0440\u0435\u043c\u044f \u0438\u043b\u0438 \u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u0432 \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0443\u044e \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443.")
        }
    }
}
