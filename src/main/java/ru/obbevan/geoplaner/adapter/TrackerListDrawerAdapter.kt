/*
 * Lists the user's trackers in a drawer. Each row shows an icon from Utils.generateTrackerIcon and
 * the tracker name followed by its display model name, and a click reports the tracker id to
 * trackerSelectedCallback. The tracker matching the profile's selected tracker keeps a full-color
 * icon while the others are tinted gray, and this is read from MapActivity's userContext at bind
 * time.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class TrackerListDrawerAdapter(
        val trackers: List<ProfileTrackerDTO>,
        val activity: MapActivity,
        val trackerSelectedCallback: (Long) -> Unit
) : RecyclerView.Adapter<TrackerListDrawerAdapter.TrackerListDrawerViewHolder>() {

    val utils = Utils

    override fun onBindViewHolder(holder: TrackerListDrawerViewHolder, position: Int) {
        holder.itemView.findViewById<ImageView>(R.id.tracker_list_drawer_item_icon)
                .setImageDrawable(utils.generateTrackerIcon(activity, trackers[position]))
        holder.itemView.findViewById<TextView>(R.id.tracker_list_drawer_item_name)
                .text = trackers[position].name + " " + utils.getDisplayModelName(trackers[position].model)
        holder.itemView.findViewById<LinearLayout>(R.id.tracker_list_drawer_item_layout)
                .setOnClickListener { trackerSelectedCallback(trackers[position].trackerId) }
        // Both branches are needed because holders are reused: without clearColorFilter, a row
        // tinted gray earlier would stay gray after showing the selected tracker.
        if (trackers[position].trackerId != activity.userContext.userProfile.selectedTracker.trackerId) {
            holder.itemView.findViewById<ImageView>(R.id.tracker_list_drawer_item_icon).setColorFilter(activity.resources.getColor(R.color.tint_gray))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.tracker_list_drawer_item_icon).clearColorFilter()
        }
    }

    override fun getItemCount() = trackers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackerListDrawerViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.tracker_list_drawer_item, parent, false)
        return TrackerListDrawerViewHolder(v)
    }

    class TrackerListDrawerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
