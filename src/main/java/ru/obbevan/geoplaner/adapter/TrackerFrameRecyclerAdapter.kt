/*
 * Feeds a RecyclerView an effectively endless carousel of drawable frames: positions run up to
 * Int.MAX_VALUE and are folded back onto the list with a modulo. A tap reports the folded frame
 * index to the onclick callback.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R

class TrackerFrameRecyclerAdapter(
        val frames: List<Drawable>,
        val onclick: (Int) -> Unit
) : RecyclerView.Adapter<TrackerFrameRecyclerAdapter.FrameHolder>() {

    override fun onBindViewHolder(holder: FrameHolder, position: Int) {
        // With 3 frames, position 7 shows frame 7 % 3 = 1, and tapping it passes 1; an empty list
        // makes this modulo throw ArithmeticException.
        holder.view.findViewById<ImageView>(R.id.tracker_frame).setImageDrawable(frames[position % frames.size])
        holder.view.findViewById<ImageView>(R.id.tracker_frame).setOnClickListener{
            onclick(position % frames.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameHolder {
        val inflater: LayoutInflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return FrameHolder(inflater.inflate(R.layout.tracker_frame_layout, parent, false))
    }

    // Frames repeat endlessly, positions wrap around the frame list
    override fun getItemCount() = Int.MAX_VALUE

    class FrameHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var view: View = itemView
    }
}
