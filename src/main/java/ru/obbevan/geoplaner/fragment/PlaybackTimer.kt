/*
 * Drives a voice or audio progress bar from a countdown. Each tick turns the time left into a
 * percentage of the track length, and the finish resets the bar to zero. The two secondary
 * constructors bind the row lookup and the bar id for each fragment.
 */
package ru.obbevan.geoplaner.fragment

import android.os.CountDownTimer
import android.view.View
import android.widget.ProgressBar
import ru.obbevan.geoplaner.R

/**
 * Fills the progress bar [progressId] of the row that [playing] returns while it plays; one class for
 * the chat's voice messages and the lesson's audio tasks.
 */
class PlaybackTimer(private val playing: () -> View?,
                    private val progressId: Int,
                    private val length: Int,
                    millisInFuture: Long,
                    countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    constructor(fragment: ChatFragment, length: Int, millisInFuture: Long, countDownInterval: Long) :
            this({ fragment.currentlyPlaying }, R.id.chat_voice_message_progress, length, millisInFuture, countDownInterval)

    constructor(fragment: LessonFragment, length: Int, millisInFuture: Long, countDownInterval: Long) :
            this({ fragment.currentlyPlaying }, R.id.lesson_task_audio_progress, length, millisInFuture, countDownInterval)

    override fun onTick(millisUntilFinished: Long) {
        // The row is looked up again on each tick, so the bar that moves belongs to whichever row
        // is playing now. If there is no row or no bar, nothing is updated.
        val playingRow = playing()
        playingRow?.findViewById<ProgressBar>(progressId)?.apply {
            // length must be in milliseconds, like millisUntilFinished. For example, length 10000
            // with 7500 ms left gives (2500 * 100) / 10000 = 25.
            progress = ((length - millisUntilFinished) * 100 / length).toInt()
        }
    }

    override fun onFinish() {
        val playingRow = playing()
        playingRow?.findViewById<ProgressBar>(progressId)?.apply {
            progress = 0
        }
    }
}
