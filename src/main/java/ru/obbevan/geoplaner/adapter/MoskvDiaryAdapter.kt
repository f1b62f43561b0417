/*
 * Fills a list with diary rows, each showing a time range, a subject, a description and a line of
 * marks. The marks are turned into a small HTML string coloured by value. That string is rendered
 * through setSpannableText, which picks the Html.fromHtml variant for the running Android version.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.ItekoDiary

class MoskvDiaryAdapter(
    var diary: List<ItekoDiary>
    ) : RecyclerView.Adapter<MoskvDiaryAdapter.MoskvdiaryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoskvdiaryViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.
            inflate(R.layout.moskv_diary_list_item, parent, false)
        return MoskvdiaryViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return diary.size
    }

    override fun onBindViewHolder(holder: MoskvdiaryViewHolder, position: Int) {
        val v = holder.itemView
        v.findViewById<TextView>(R.id.moskv_diary_list_item_time).text = diary[position].scheduleTimerange
        v.findViewById<TextView>(R.id.moskv_diary_list_item_title).text = diary[position].scheduleSubject
        v.findViewById<TextView>(R.id.moskv_diary_list_item_description).text = diary[position].scheduleDescription

        val markView = v.findViewById<TextView>(R.id.moskv_diary_list_item_mark)
        // A mark equal to exactly "H" is shown as a red H, and anything else is treated as
        // space-separated integer marks.
        if (diary[position].scheduleMark == "H") {
            setSpannableText("<font color='red'>H</font> ", markView)
        } else {
            var markStr = ""
            // Example: " 5 3 2 " trims to "5 3 2", giving a plain 5, a maroon 3 and a red 2. Extra
            // spaces give empty tokens, which the filter drops, and a token that is not an integer
            // makes toInt throw NumberFormatException.
            diary[position].scheduleMark
                .trim()
                .split(" ")
                .filter { it.isNotEmpty() }
                .forEach {
                    val mark = it.toInt()
                    markStr += when {
                        mark == 3 -> "<font color='maroon'>$mark</font>"
                        mark < 3 -> "<font color='red'>$mark</font>"
                        else -> "$mark"
                    }
                    markStr += " "
                }
            // Removes the space after the last mark; with no marks markStr is empty and dropLast
            // keeps it empty.
            markStr = markStr.dropLast(1)
            setSpannableText(markStr, markView)
        }
    }


    /**
     * Html.fromHtml with a mode flag exists only from Android N, so older versions use the
     * deprecated one-argument form.
     */
    fun setSpannableText(str: String, textView: TextView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
        } else {
            @Suppress("DEPRECATION")
            textView.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE)
        }
    }

    class MoskvdiaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
