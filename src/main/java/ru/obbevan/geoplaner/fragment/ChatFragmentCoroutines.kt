/*
 * Suspend extensions on ChatFragment that run chat API calls inside withContext(Dispatchers.IO)
 * and do UI work, logging and toasts on the caller's context. Audio playback checks a per-message
 * cache file, measures the clip length through the shared temp file and metadata retriever, then
 * passes the bytes to initPlayer before startPlaying.
 */
package ru.obbevan.geoplaner.fragment

import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.TextView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.error

import ru.obbevan.geoplaner.R

import splitties.toast.toast

/**
 * The refresh runs only after the delete call returns; any exception skips it, is logged to
 * Crashlytics and the logger, and shows an error toast.
 */
internal suspend fun ChatFragment.deleteVoiceMessageInBackground(messageId: Long) {
    try {
        withContext(Dispatchers.IO) {
            apiClient.deleteImageMessageId(userContext.sessionId, messageId)
        }
        updateData()
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
    }
}

internal suspend fun ChatFragment.fetchPhotoMessage(messageId: Long) =
        apiClient.getFotoMessage(userContext.sessionId, messageId)

internal suspend fun ChatFragment.playAudioMessage(messageId: Long, playingView: View) {
    try {
        // Downloaded audio is cached in the app cache dir under the message id
        val cacheFile = File(requireActivity().cacheDir, messageId.toString())
        val data: ByteArray
        // A cache hit skips the network; on a miss the downloaded bytes are saved so the next play
        // of the same id reads the file.
        if (cacheFile.exists()) {
            data = cacheFile.readBytes()
        } else {
            data = withContext(Dispatchers.IO) { apiClient.getAudioMessage(userContext.sessionId, messageId) }
            cacheFile.writeBytes(data)
        }

        // Duration errors are caught here so playback still goes ahead, and a missing duration key
        // gives 0, shown as 0:00.
        try {
            mdrTempFile.writeBytes(data)
            metadataRetriever.setDataSource(mdrTempFile.absolutePath)
            val voiceLength: TextView = playingView.findViewById(R.id.chat_voice_message_length)
            val playerDurationString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val playerDuration = playerDurationString?.toInt() ?: 0
            // Milliseconds become whole seconds padded to two digits, e.g. 7500 ms shows 0:07.
            voiceLength.text = "0:${String.format("%1\$02d", playerDuration / 1000)}"
            mdrTempFile.delete()
        } catch (e: RuntimeException) {
            log.error { e.message }
            FirebaseCrashlytics.getInstance().log(e.toString())
        }
        initPlayer(data, playingView)
        startPlaying()
    } catch (e: Exception) {
        // Resetting returns the player to its idle state after a failed load or start.
        mediaPlayer.reset()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
    }
}
