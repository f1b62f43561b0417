/*
 * Toggles voice playback when a chat message is tapped, using the fragment's currentlyPlaying view
 * as shared state. A tap with nothing playing starts the tapped message, a tap on the playing view
 * stops it and clears the state, and a tap on another view resets the old view's play/stop icon,
 * stops it and starts the new one. TRACKER messages go to getAndPlayAudioMessage by id. USER
 * messages go through initPlayer with their stored data, then startPlaying.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.widget.ImageView
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.utils.TrackerMessage
import ru.obbevan.geoplaner.utils.TrackerMessage.MessageType

internal class ChatMessageClickListener(private val fragment: ChatFragment,
                               private val clickedView: View,
                               private val message: TrackerMessage): View.OnClickListener {

    override fun onClick(v: View) {
        // No one voice message is playing at the moment. Let's start it.
        if( fragment.currentlyPlaying == null ){
            // Set before playback starts, so a second tap on this same view takes the stop branch.
            fragment.currentlyPlaying = clickedView
            when(message.type){
                MessageType.TRACKER -> {
                    // The !! expects a TRACKER message to carry trackerMessage; if it is null this
                    // throws after currentlyPlaying is set.
                    fragment.getAndPlayAudioMessage(message.trackerMessage!!.id, clickedView)
                }
                MessageType.USER -> {
                    // initPlayer must run before startPlaying, since it receives the audio data
                    // and the view.
                    fragment.initPlayer(message.userMessage!!.data, clickedView)
                    fragment.startPlaying()
                }
                else -> {}
            }
        }
        // When user clicks on the voice message that is currently play - it stops
        else if(fragment.currentlyPlaying == clickedView) {
            fragment.stopPlaying()
            fragment.currentlyPlaying = null
        }
        // User clicked other message while one message is playing.
        else if(fragment.currentlyPlaying != null && fragment.currentlyPlaying != clickedView) {
            (((fragment.currentlyPlaying!!.findViewById<ImageView>(R.id.chat_voice_message_play_stop).drawable) as TransitionDrawable)).resetTransition()
            // The old view's icon transition was reset just above; now its playback stops and the
            // state moves to the tapped view.
            fragment.stopPlaying()
            fragment.currentlyPlaying = clickedView
            when(message.type){
                MessageType.TRACKER -> {
                    fragment.getAndPlayAudioMessage(message.trackerMessage!!.id, clickedView)
                }
                MessageType.USER -> {
                    fragment.initPlayer(message.userMessage!!.data, clickedView)
                    fragment.startPlaying()
                }
                else -> {}
            }
        }
    }
}
