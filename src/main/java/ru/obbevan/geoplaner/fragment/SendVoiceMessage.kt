package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.net.entity.TrackerAudioMessageDTO
import ru.obbevan.geoplaner.utils.TrackerMessage
import ru.obbevan.geoplaner.utils.TrackerMessage.MessageType
import splitties.init.appCtx
import splitties.toast.createToast

/**
 * Sends the recording in tempFile as a voice message for the selected tracker. Unlike the text
 * path, the USER message is added to messages, cached and shown before the upload runs on
 * Dispatchers.IO. A failed upload is logged and reported by a toast, but the message stays in the
 * list and the cache.
 */
internal suspend fun ChatFragment.sendVoiceMessageJob() {
    try {
        val voiceMessage = TrackerAudioMessageDTO()
        // The whole recording is read into memory, and the same DTO serves both the local message
        // and the upload.
        voiceMessage.data = tempFile.readBytes()
        voiceMessage.trackerId = userContext.userProfile.selectedTracker.trackerId
        // The extension is always ".mp4", whatever format tempFile actually holds.
        voiceMessage.fileExtension = ".mp4"
        val date = Date()
        val message = TrackerMessage(date.time, MessageType.USER, userContext.userProfile.selectedTracker.trackerId)
        message.userMessage = voiceMessage
        messages.add(message)
        writeCache()
        updateData()
        withContext(Dispatchers.IO) {
            apiClient.sendAudioMessage(userContext.sessionId, voiceMessage)
        }
    } catch (e: Exception){
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        (context ?: appCtx).createToast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
    }
}
