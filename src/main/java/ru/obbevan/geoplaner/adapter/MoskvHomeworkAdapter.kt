/*
 * Shows a list of homework entries in a RecyclerView: one row per ItekoHomework, inflated from
 * moskv_homework_list_item and filled with the entry's subject and description.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.ItekoHomework

/**
 * The list is a public var, and nothing here calls a notify method, so whoever replaces it has to
 * notify the adapter before the rows change.
 */
class MoskvHomeworkAdapter(var homework: List<ItekoHomework>) : RecyclerView.Adapter<MoskvHomeworkAdapter.MoskvHomeworkViewHolder>() {
    class MoskvHomeworkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoskvHomeworkViewHolder {
        val view = (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.moskv_homework_list_item, parent, false)

        return MoskvHomeworkViewHolder(view)
    }

    override fun getItemCount(): Int { return homework.size }

    /**
     * The two TextViews are looked up again on every bind because the holder keeps no references,
     * and a recycled row has both texts overwritten.
     */
    override fun onBindViewHolder(holder: MoskvHomeworkViewHolder, position: Int) {
        val view = holder.itemView

        val title = view.findViewById<TextView>(R.id.moskv_homework_list_item_title)
        title.text = homework[position].subject

        val description = view.findViewById<TextView>(R.id.moskv_homework_list_item_description)
        description.text = homework[position].description
    }

}
