/*
 * Binds an array of TrackerMessage values into chat rows, each holding a voice, a photo and a text
 * sub-layout, of which at most one is made visible per message. Tracker messages are left-aligned
 * on the tracker background, user voice messages are right-aligned on the user background, and
 * text messages only fill in their text and time. Audio playback is wired by the playAudio
 * callback, which is given the row view. Photo loading and long-press deletion go through the
 * ChatFragment, and timestamps are formatted with the shared TimeZone.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.media.MediaMetadataRetriever
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File

import kotlinx.android.synthetic.main.chat_message_item.view.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.ChatFragment
import ru.obbevan.geoplaner.net.entity.TimeZone
import ru.obbevan.geoplaner.utils.TrackerMessage
import ru.obbevan.geoplaner.utils.Utils

class ChatMessageAdapter(
        val messages: Array<TrackerMessage>,
        val tz: TimeZone,
        val trackerName: String,
        val fragment: ChatFragment,
        val playAudio: (message: TrackerMessage, parentView: View) -> Unit
) : RecyclerView.Adapter<ChatMessageAdapter.ChatMessageHolder>() {

    val utils: Utils = Utils // todo: remove utils object, make them global functions
    val log = AnkoLogger(ChatMessageAdapter::class.java)

    class ChatMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ChatMessageHolder, position: Int) {
        val itemView = holder.itemView
        val message = messages[position]
        // A temp file is created on every bind; only the USER branch writes to it, and it is deleted
        // at the end of the bind.
        val tempMp3 = File.createTempFile("temp-audio-file-", "mp4")
        val mmr = MediaMetadataRetriever()

        // A long press on the row hands the bound message to the fragment for deletion, and
        // returning true marks the event as consumed.
        itemView.chat_message_item_layout.setOnLongClickListener {
            fragment.deleteMessage(message)
            true
        }

        // A reused row first hides the sub-layouts of the message it showed before.
        itemView.chat_voice_message_layout.visibility = View.GONE
        itemView.chat_photo_message_layout.visibility = View.GONE
        itemView.chat_text_message_layout.visibility = View.GONE

        when (message.type) {
            TrackerMessage.MessageType.TRACKER -> {
                // TRACKER messages are expected to carry a trackerMessage; a null one throws here.
                val trackerMessage = messages[position].trackerMessage!!

                // Audio wins over photo when both flags are set, and with neither flag set the row
                // stays fully hidden.
                when {
                    trackerMessage.isAudioPresent -> {
                        itemView.chat_voice_message_layout.visibility = View.VISIBLE

                        itemView.chat_voice_message_layout.setBackgroundResource(R.drawable.background_tracker_message)
                        (itemView.chat_voice_message_layout.layoutParams as FrameLayout.LayoutParams).gravity =
                                Gravity.LEFT
                        // Assigning the same params back calls requestLayout, so the changed
                        // gravity takes effect.
                        itemView.chat_voice_message_layout.layoutParams = itemView.chat_voice_message_layout.layoutParams

                        val transition = itemView.chat_voice_message_play_stop.drawable as TransitionDrawable
                        // With cross-fade on, the first layer fades out while the second fades in,
                        // instead of the first staying opaque beneath it.
                        transition.isCrossFadeEnabled = true

                        itemView.chat_voice_message_timestamp.text = utils.msToDate(message.timestamp, tz, false)

                        itemView.chat_voice_message_tracker_name.text = trackerName

                        // Playback wiring is left to the callback, which gets the whole row view
                        // rather than a single child.
                        playAudio(message, itemView)
                    }
                    trackerMessage.isFotoPresent -> {
                        itemView.chat_photo_message_layout.visibility = View.VISIBLE

                        itemView.chat_photo_message_layout.setBackgroundResource(R.drawable.background_tracker_message)
                        (itemView.chat_photo_message_layout.layoutParams as FrameLayout.LayoutParams).gravity =
                                Gravity.LEFT
                        itemView.chat_photo_message_layout.layoutParams = itemView.chat_photo_message_layout.layoutParams

                        // The photo is requested by tracker message id, and this row is passed so
                        // the fragment can show the result in it.
                        fragment.getAndShowPhotoMessage(trackerMessage.id, itemView)

                        itemView.chat_photo_message_timestamp.text = utils.msToDate(message.timestamp, tz, false)
                    }
                }
            }
            TrackerMessage.MessageType.USER -> {
                itemView.chat_voice_message_layout.visibility = View.VISIBLE

                itemView.chat_voice_message_layout.setBackgroundResource(R.drawable.background_user_message)
                (itemView.chat_voice_message_layout.layoutParams as FrameLayout.LayoutParams).gravity =
                        Gravity.RIGHT
                itemView.chat_voice_message_layout.layoutParams = itemView.chat_voice_message_layout.layoutParams

                val transition = itemView.chat_voice_message_play_stop.drawable as TransitionDrawable
                transition.isCrossFadeEnabled = true

                itemView.chat_voice_message_timestamp.text = utils.msToDate(message.timestamp, tz, false)

                // The voice bytes are written to the temp file because the retriever is given a
                // file path to read the duration from.
                try {
                    tempMp3.writeBytes(message.userMessage!!.data)
                    mmr.setDataSource(tempMp3.absolutePath)

                    val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    // A missing duration leaves 0, which is shown as 0:00.
                    var milliSeconds = 0
                    durationStr?.let {
                        milliSeconds = durationStr.toInt()
                    }

                    // Only whole seconds are shown after a fixed 0:, so 7450 ms gives 7 and the
                    // text 0:07.
                    itemView.chat_voice_message_length.text = "0:" + String.format("%1\$02d", milliSeconds / 1000)
                    tempMp3.delete()
                } catch (e: RuntimeException) {
                    log.error { e.message }
                    FirebaseCrashlytics.getInstance().log(e.toString())
                }

                playAudio(message, itemView)
            }
            TrackerMessage.MessageType.TEXT -> {
                itemView.chat_text_message_layout.visibility = View.VISIBLE
                itemView.chat_text_message_text.text = message.textMessage
                itemView.chat_text_message_timestamp.text = utils.msToDate(message.timestamp, tz, false)
            }
        }
        // This runs for every message type and also removes the file when the try block failed
        // before its own delete; deleting a file that is already gone has no effect.
        tempMp3.delete()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return ChatMessageHolder(inflater.inflate(R.layout.chat_message_item, parent, false))
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
