/*
 * Lists the profile's trackers for the selector dialog, each with a generated icon and its name.
 * Tapping a row calls the fragment's toLessonFragment with that tracker's trackerId. The icon
 * comes from the fragment's utils, so the fragment must be attached while rows are bound.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.SchoolTrackerSelectorDialogFragment
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO

class SchoolTrackersAdapter(val trackers: List<ProfileTrackerDTO>, val fragment: SchoolTrackerSelectorDialogFragment) :
    RecyclerView.Adapter<SchoolTrackersAdapter.SchoolTrackerHolder>() {
    override fun getItemCount(): Int {
        return trackers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SchoolTrackerHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.school_tracker_item, parent, false)
        return SchoolTrackerHolder(view)
    }

    override fun onBindViewHolder(holder: SchoolTrackerHolder, position: Int) {
        val icon = holder.itemView.findViewById<ImageView>(R.id.school_tracker_icon)
        // A new icon is generated on every bind, and only its bitmap is kept. requireContext
        // throws if the fragment is not attached to a context at that moment.
        icon.setImageBitmap(fragment.utils.generateTrackerIcon(fragment.requireContext(),
                trackers[position]).bitmap)

        val name = holder.itemView.findViewById<TextView>(R.id.school_tracker_name)
        name.text = trackers[position].name

        holder.itemView.findViewById<FrameLayout>(R.id.school_tracker_layout).setOnClickListener {
            // The trackerId, not the row position, is passed on, so the receiving screen does not
            // depend on this list's order.
            fragment.toLessonFragment(trackers[position].trackerId)
        }
    }

    class SchoolTrackerHolder(item: View) : RecyclerView.ViewHolder(item)
}
