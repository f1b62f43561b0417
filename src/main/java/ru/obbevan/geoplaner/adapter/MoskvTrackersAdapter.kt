/*
 * Lists ProfileTrackerDTO trackers as tappable rows, each with a generated icon, the child's name
 * and the group name. onBindViewHolder fills each row from the tracker at that position. Names of
 * three or more words keep only their first two words, so "A B C" shows as "B A". Tapping a row
 * passes its tracker to the host fragment's toMoskvFragment. The adapter reaches that method by
 * checking the fragment against SchoolFragment and MoskvTrackerSelectorDialogFragment.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.MoskvTrackerSelectorDialogFragment
import ru.obbevan.geoplaner.fragment.SchoolFragment
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class MoskvTrackersAdapter(
    val trackers: List<ProfileTrackerDTO>,
    val fragment: Fragment,
    val utils: Utils
) : RecyclerView.Adapter<MoskvTrackersAdapter.MoskvTrackersViewHolder>() {

    class MoskvTrackersViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoskvTrackersViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.moskv_tracker_item, parent, false)
        return MoskvTrackersViewHolder(view)
    }

    override fun getItemCount(): Int {
        return trackers.size
    }

    override fun onBindViewHolder(holder: MoskvTrackersViewHolder, position: Int) {
        val trackerIcon = holder.itemView.findViewById<ImageView>(R.id.moskv_tracker_icon)
        // Utils builds the icon from the row's context and the tracker, and only the bitmap it
        // returns is placed in the ImageView.
        trackerIcon.setImageBitmap(utils.generateTrackerIcon(holder.itemView.context, trackers[position]).bitmap)
        // Show the second word of the child's name before the first one; a one-word name shows as it is
        holder.itemView.findViewById<TextView>(R.id.moskv_child_name).text =
            trackers[position].isppChildName.split(" ").let { if (it.size > 1) it[1] + " " + it[0] else it[0] }
        holder.itemView.findViewById<TextView>(R.id.moskv_group_name).text = trackers[position].isppGroupName
        holder.itemView.findViewById<RelativeLayout>(R.id.moskv_tracker_layout).setOnClickListener {
            // The when has no else branch, so taps do nothing when the fragment is neither of
            // these types. The handler reads trackers[position] using the position captured at
            // bind time.
            when (fragment) {
                is SchoolFragment -> fragment.toMoskvFragment(trackers[position])
                is MoskvTrackerSelectorDialogFragment -> fragment.toMoskvFragment(trackers[position])
            }
        }
    }
}
