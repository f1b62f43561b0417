package ru.obbevan.geoplaner.fragment

import android.os.CountDownTimer
import android.widget.ProgressBar
import ru.obbevan.geoplaner.R

class PlaybackTimer(private val fragment: ChatFragment,
                    private val length: Int,
                    millisInFuture: Long,
                    countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * Progress is the elapsed share in percent, e.g. length 4000 ms and 1000 ms left gives 75.
     */
    override fun onTick(millisUntilFinished: Long) {
        val voiceMessage = fragment.currentlyPlaying
        voiceMessage?.findViewById<ProgressBar>(R.id.chat_voice_message_progress)?.apply {
            // length is assumed to be in milliseconds and non-zero.
            progress = ((length - millisUntilFinished) * 100 / length).toInt()
        }
    }

    override fun onFinish() {
        val voiceMessage = fragment.currentlyPlaying
        voiceMessage?.findViewById<ProgressBar>(R.id.chat_voice_message_progress)?.apply {
            // Resets the bar of the currently playing message, if any, when time runs out.
            progress = 0
        }
    }
}
