/*
 * Shows a support conversation as a scrolling list, one inflated support_message_item row per
 * MessageDTO, with its trimmed text and a timestamp that Utils.msToDate renders in the user's time
 * zone. Answers get the tracker-message background and sit on the left, while questions get the
 * user-message background and sit on the right, so the two sides of the dialogue read apart.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.MessageDTO
import ru.obbevan.geoplaner.net.entity.MessageType
import ru.obbevan.geoplaner.net.entity.TimeZone
import ru.obbevan.geoplaner.utils.Utils

class SupportMessagesAdapter(
        val messages: Array<MessageDTO>,
        val userTz: TimeZone
) : RecyclerView.Adapter<SupportMessagesAdapter.SupportMessageHolder>() {

    val utils = Utils

    override fun onBindViewHolder(holder: SupportMessageHolder, position: Int) {
        // Trimming stops leading or trailing whitespace and newlines from padding the bubble.
        holder.itemView.findViewById<TextView>(R.id.support_message_text).text = messages[position].text.trim()
        val tsFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale("ru"))
        holder.itemView.findViewById<TextView>(R.id.support_message_timestamp).text = utils.msToDate(messages[position].createdTimestamp, userTz, false)
        val layout = holder.itemView.findViewById<RelativeLayout>(R.id.support_message_layout)
        // Background and gravity are both set on each ANSWER or QUESTION bind because holders are
        // reused across positions; any other type leaves the row's earlier styling as it was.
        when(messages[position].type) {
            MessageType.ANSWER -> {
                layout.setBackgroundResource(R.drawable.background_tracker_message)
                // The cast only succeeds when the layout's parent is a FrameLayout and otherwise
                // throws ClassCastException; assigning the params back makes the view lay out
                // again with the new gravity.
                val  params = layout.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.LEFT
                layout.layoutParams = params
            }
            MessageType.QUESTION -> {
                layout.setBackgroundResource(R.drawable.background_user_message)
                val  params = layout.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.RIGHT
                layout.layoutParams = params
            }
            else -> {}
        }
    }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportMessageHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because RecyclerView attaches rows itself, but passing parent
        // still lets the row's layout params resolve.
        val v = inflater.inflate(R.layout.support_message_item, parent, false)
        return SupportMessageHolder(v)
    }

    class SupportMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
