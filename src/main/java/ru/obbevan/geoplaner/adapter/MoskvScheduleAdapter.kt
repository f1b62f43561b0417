/*
 * Shows a list of ItekoSchedule entries in a RecyclerView, one row per entry. onCreateViewHolder
 * inflates the row layout, getItemCount takes the row count from the current list, and
 * onBindViewHolder copies four text fields of the entry at the given position into the row's
 * TextViews.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.ItekoSchedule

/**
 * schedule is a var that every getItemCount and bind call reads, so positions are looked up in
 * whatever list is assigned at that moment.
 */
class MoskvScheduleAdapter(
    var schedule: List<ItekoSchedule>
) : RecyclerView.Adapter<MoskvScheduleAdapter.MoskvScheduleViewHolder>() {

    class MoskvScheduleViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoskvScheduleViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * attachToRoot is false because RecyclerView adds the row itself; the parent is passed
         * only so the layout params resolve against it.
         */
        val view = inflater.inflate(R.layout.moskv_schedule_list_item, parent, false)
        return MoskvScheduleViewHolder(view)
    }

    override fun getItemCount(): Int {
        return schedule.size
    }

    override fun onBindViewHolder(holder: MoskvScheduleViewHolder, position: Int) {
        // Each bind looks views up by id: pair_time goes to the time field, name to the title,
        // official_name to the description and room_number to the mark.
        holder.itemView.findViewById<TextView>(R.id.moskv_schedule_list_item_time).text = schedule[position].pair_time
        holder.itemView.findViewById<TextView>(R.id.moskv_schedule_list_item_title).text = schedule[position].name
        holder.itemView.findViewById<TextView>(R.id.moskv_schedule_list_item_description).text = schedule[position].official_name
        holder.itemView.findViewById<TextView>(R.id.moskv_schedule_list_item_mark).text = schedule[position].room_number
    }
}
