package ru.obbevan.geoplaner.fragment

import android.os.CountDownTimer
import android.widget.ProgressBar
import ru.obbevan.geoplaner.R

class PlaybackTimer(
    private val fragment: LessonFragment,
    private val length: Int,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Resets the bar to 0 at the end.
     */
    override fun onFinish() {
        fragment.currentlyPlaying
            ?.findViewById<ProgressBar>(R.id.lesson_task_audio_progress)
            ?.progress = 0
    }

    /**
     * Progress is the elapsed share of length in percent, e.g. length 4000 with 1000 ms left gives
     * 75.
     */
    override fun onTick(millisUntilFinished: Long) {
        fragment.currentlyPlaying
            ?.findViewById<ProgressBar>(R.id.lesson_task_audio_progress)
            ?.progress = (100 * (length - millisUntilFinished) / length).toInt()
    }
}
