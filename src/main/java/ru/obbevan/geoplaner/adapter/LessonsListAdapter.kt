/*
 * Shows lesson tasks as cards with a numbered title and a description. Literal backslash-n
 * sequences in the description are turned into real line breaks, and long text is truncated to 250
 * characters plus an ellipsis. Tapping a card with long text toggles between the full and
 * truncated description. The completion and resend actions appear only for lessons that have a
 * sendedId. Completion, resending and audio playback are all delegated to LessonFragment, which
 * receives the relevant view so it can update that row.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.LessonFragment
import ru.obbevan.geoplaner.net.entity.SendedLessonDTO

import splitties.resources.color

class LessonsListAdapter(
    val lessons: List<SendedLessonDTO>,
    val fragment: LessonFragment) : RecyclerView.Adapter<LessonsListAdapter.LessonsListViewHolder>() {

    class LessonsListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    override fun getItemCount() = lessons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonsListViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.lesson_task_item, parent, false)
        return LessonsListViewHolder(view)
    }

    override fun onBindViewHolder(holder: LessonsListViewHolder, position: Int) {
        holder.itemView.apply {
            findViewById<TextView>(R.id.lesson_task_name).apply {
                text = "Задание №${lessons[position].lessonNumber}"
            }

            val taskDescription = findViewById<TextView>(R.id.lesson_task_description)
            // The replacement targets the two-character sequence backslash-n, not a newline.
            // Length is measured after replacing it, so for 300 converted characters the
            // description becomes the first 250 plus "...", which is 253.
            taskDescription.text = if(lessons[position].textLesson.replace("\\n", System.getProperty("line.separator")!!).length > 250) {
                "${lessons[position].textLesson.replace("\\n", System.getProperty("line.separator")!!).substring(0, 250)}..."
            } else {
                lessons[position].textLesson.replace("\\n", System.getProperty("line.separator")!!)
            }

            val playStopButton = findViewById<ImageView>(R.id.lesson_task_play_stop)
            // The layout's play/stop image must hold a TransitionDrawable, or this cast throws
            // ClassCastException.
            val transition = playStopButton.drawable as TransitionDrawable
            transition.isCrossFadeEnabled = true

            findViewById<CardView>(R.id.lesson_task_card).apply {
                // Only descriptions longer than 250 characters get the expand/collapse toggle.
                if(lessons[position].textLesson.replace("\\n", System.getProperty("line.separator")!!).length > 250) {
                    setOnClickListener {
                        // 253 characters means the text is currently truncated (250 + "...")
                        if(taskDescription.text.length == 253) {
                            taskDescription.text = lessons[position].textLesson.replace("\\n", System.getProperty("line.separator")!!)
                        } else {
                            // Collapsing rebuilds the same 253-character form that the toggle test
                            // looks for.
                            taskDescription.text = "${lessons[position].textLesson.replace("\\n", System.getProperty("line.separator")!!).substring(0, 250)}..."
                        }
                    }
                } else {
                    // The listener is cleared so a recycled card that was long does not keep
                    // toggling short text.
                    setOnClickListener(null)
                }
            }

            // A null sendedId hides the whole actions row.
            if(lessons[position].sendedId != null) {
                findViewById<LinearLayout>(R.id.lesson_task_actions_layout).apply {
                    visibility = View.VISIBLE
                }

                findViewById<TextView>(R.id.lesson_task_complete).apply {
                    if(lessons[position].isFinished) {
                        // A finished lesson shows green text and drops its listener, so it cannot
                        // be marked complete twice.
                        setTextColor(context.color(R.color.green))
                        text = "Задание выполнено"
                        setOnClickListener(null)
                    } else {
                        setTextColor(context.color(R.color.normal))
                        text = "Отметить выполненным"
                        // The non-null assertion relies on the sendedId check above. The TextView
                        // is passed so the fragment can restyle it once completion succeeds.
                        setOnClickListener { fragment.setLessonCompleted(lessons[position].sendedId!!, this) }
                    }
                }

                findViewById<TextView>(R.id.lesson_task_resend).apply {
                    setOnClickListener {
                        // Resending is keyed by lessonNumber, not by sendedId.
                        fragment.resendTask(lessons[position].lessonNumber)
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.lesson_task_actions_layout).visibility = View.GONE
            }

            // Playback setup runs on every bind and receives this row's view.
            fragment.playAudio(lessons[position], this)
        }
    }
}
