/*
 * Shows notification history entries, each row with its message text and a timestamp formatted for
 * the given TimeZone. The array and the time zone are fixed at construction, so the rows always
 * mirror the array passed in, and onBindViewHolder formats each timestamp when its row is bound.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.NotifyHistoryDTO
import ru.obbevan.geoplaner.net.entity.TimeZone
import ru.obbevan.geoplaner.utils.Utils

/**
 * notifications is an Array, so its length is fixed and getItemCount returns that length.
 */
class NotificationHistoryAdapter(
    val notifications: Array<NotifyHistoryDTO>,
    val timeZone: TimeZone
) :
    RecyclerView.Adapter<NotificationHistoryAdapter.NotificationHistoryHolder>() {

    val utils = Utils

    class NotificationHistoryHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHistoryHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.notification_history_item, parent, false)
        return NotificationHistoryHolder(view)
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: NotificationHistoryHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.notification_item_text).text = notifications[position].msgText
        // The timestamp's time value is passed to msToDate together with the adapter's timeZone,
        // and threehoursfix is explicitly false for history entries.
        holder.itemView.findViewById<TextView>(R.id.notification_item_timestamp).text =
            utils.msToDate(notifications[position].timeStamp.time, timeZone, threehoursfix = false)
    }
}
