/*
 * Shows a table of marks in a RecyclerView, one row per ItekoMarks record. Each row is inflated
 * from moskv_marks_list_item and bound by copying the subject, four marks and the final year mark
 * into six TextViews.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.ItekoMarks

class MoskvMarksAdapter(var marks: List<ItekoMarks>) : RecyclerView.Adapter<MoskvMarksAdapter.MoskvMarksViewHolder>() {
    class MoskvMarksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoskvMarksViewHolder {
        val view = (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.moskv_marks_list_item, parent, false)

        return MoskvMarksViewHolder(view)
    }

    override fun getItemCount(): Int { return marks.size }

    /**
     * Every value is written as given, so the row layout needs all six ids; findViewById returns
     * null for an id it lacks, and the text assignment then throws.
     */
    override fun onBindViewHolder(holder: MoskvMarksViewHolder, position: Int) {
        val view = holder.itemView

        val subject = view.findViewById<TextView>(R.id.moskv_marks_list_item_subject)
        subject.text = marks[position].subject

        // The marks first, second, third and fourth go into mark_1 to mark_4 in that order, and
        // yearFinal goes into the final column.
        val mark1 = view.findViewById<TextView>(R.id.moskv_marks_list_item_mark_1)
        mark1.text = marks[position].first

        val mark2 = view.findViewById<TextView>(R.id.moskv_marks_list_item_mark_2)
        mark2.text = marks[position].second

        val mark3 = view.findViewById<TextView>(R.id.moskv_marks_list_item_mark_3)
        mark3.text = marks[position].third

        val mark4 = view.findViewById<TextView>(R.id.moskv_marks_list_item_mark_4)
        mark4.text = marks[position].fourth

        val markFinal = view.findViewById<TextView>(R.id.moskv_marks_list_item_mark_final)
        markFinal.text = marks[position].yearFinal
    }

}
