/*
 * Shows the events of MoskvEventsFragment followed by one footer row, from which the user can ask
 * for more events or trigger a reload. Event rows map each event's direction code to a description
 * and an icon, and show its time as HH:mm. The footer reads the fragment's rangeEndTime and calls
 * its getMoreEvents or getEvents. The footer's most recently bound view is kept in the public
 * footerView.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.MoskvEventsFragment
import ru.obbevan.geoplaner.net.entity.ItekoEvent
import ru.obbevan.geoplaner.net.entity.ItekoEventType

class MoskvEventsAdapter(
        var events: MutableList<ItekoEvent>,
        val fragment: MoskvEventsFragment
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the footer row's view from its latest bind and stays null until the footer has been
     * bound once.
     */
    var footerView: View? = null

    /**
     * viewType comes from getItemViewType: 1 inflates the footer layout and any other value
     * inflates an event row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        return when(viewType) {
            1 -> {
                val itemView = inflater.inflate(R.layout.moskv_events_list_footer, parent, false)
                MoskvEventsFooterViewHolder(itemView)
            }
            else -> {
                val itemView = inflater.inflate(R.layout.moskv_events_list_item, parent, false)
                MoskvEventsViewHolder(itemView)
            }
        }

    }

    /**
     * The count is one more than the number of events because the footer always sits after the
     * last event, so with no events the list holds just the footer.
     */
    override fun getItemCount(): Int {
        return events.size + 1
    }

    // 0 – event row, 1 – trailing footer row
    override fun getItemViewType(position: Int): Int {
        return if (position < events.size) 0
        else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder.itemView
        when(holder.itemViewType) {
            0 -> {
                val tvDesc = v.findViewById<TextView>(R.id.moskv_event_item_description)
                val ivType = v.findViewById<ImageView>(R.id.moskv_event_item_iv_type)
                // Codes 0, 6, 100 and 102 show as ENTER, 1 and 7 as EXIT, 5 as ENTER_DENIED, and
                // 105 as TOURNIQUET with the entry icon. Any other code sets neither the text nor
                // the icon, so the row keeps what it showed before.
                when (events[position].direction) {
                    0 -> {
                        tvDesc.text = ItekoEventType.ENTER.description
                        ivType.setImageResource(R.drawable.ic_moskv_enter)
                    }
                    1 -> {
                        tvDesc.text = ItekoEventType.EXIT.description
                        ivType.setImageResource(R.drawable.ic_moskv_exit)
                    }
                    5 -> {
                        tvDesc.text = ItekoEventType.ENTER_DENIED.description
                        ivType.setImageResource(R.drawable.moskv_enter_denied)
                    }
                    6 -> {
                        tvDesc.text = ItekoEventType.ENTER.description
                        ivType.setImageResource(R.drawable.ic_moskv_enter)
                    }
                    7 -> {
                        tvDesc.text = ItekoEventType.EXIT.description
                        ivType.setImageResource(R.drawable.ic_moskv_exit)
                    }
                    100, 102 -> {
                        tvDesc.text = ItekoEventType.ENTER.description
                        ivType.setImageResource(R.drawable.ic_moskv_enter)
                    }
                    105 -> {
                        tvDesc.text = ItekoEventType.TOURNIQUET.description
                        ivType.setImageResource(R.drawable.ic_moskv_enter)
                    }
                }
                // A new SimpleDateFormat is built on every bind, using a Russian locale and the
                // device's default time zone.
                v.findViewById<TextView>(R.id.moskv_event_time).text =
                    SimpleDateFormat("HH:mm", Locale("ru")).format(events[position].evtDateTime)
            }
            1 -> {
                // Stored on every footer bind, so footerView always points at the view that was
                // bound most recently.
                footerView = v
                val loadingLayout = v.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_loading)
                val moreLayout = v.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_more)
                val errorLayout = v.findViewById<RelativeLayout>(R.id.moskv_events_list_footer_error)
                val daysShown = v.findViewById<TextView>(R.id.moskv_events_list_footer_days_shown)
                // Each footer bind resets the footer to its "load more" state, hiding the loading
                // and error layouts whatever they showed before.
                loadingLayout.visibility = View.GONE
                errorLayout.visibility = View.GONE
                moreLayout.visibility = View.VISIBLE
                val daysNow = (Date().time - fragment.rangeEndTime.time) / (1000 * 60 * 60 * 24)
                daysShown.text = ""
                // Tapping "load more" switches the footer to its loading state and passes the
                // footer view itself to fragment.getMoreEvents.
                v.findViewById<TextView>(R.id.moskv_events_list_footer_more_load).setOnClickListener {
                    moreLayout.visibility = View.GONE
                    loadingLayout.visibility = View.VISIBLE
                    fragment.getMoreEvents(v)
                }
                v.findViewById<TextView>(R.id.moskv_events_list_footer_reload).setOnClickListener {
                    errorLayout.visibility = View.GONE
                    loadingLayout.visibility = View.VISIBLE
                    // Reloads the single day that starts at rangeEndTime: dateEnd is one day after
                    // rangeEndTime and dateStart is rangeEndTime itself.
                    val calStart = Calendar.getInstance()
                    calStart.time = fragment.rangeEndTime
                    // Calendar.time returns a fresh Date each time, so stepping the calendar back
                    // after reading dateEnd leaves dateEnd unchanged. Example: with rangeEndTime
                    // at 00:00 on the 10th, dateEnd is 00:00 on the 11th and dateStart is 00:00 on
                    // the 10th.
                    calStart.add(Calendar.DAY_OF_YEAR, 1)
                    val dateEnd = calStart.time
                    calStart.add(Calendar.DAY_OF_YEAR, -1)
                    val dateStart = calStart.time
                    fragment.getEvents(dateStart, dateEnd)
                }
            }
        }
    }

    private fun generateDaysText(days: Int): String {
        return when(days) {
            1 -> "последний день"
            in 2..4 -> "последние $days дня"
            else -> {
                if (days%10 == 1 && days != 11) "последний $days день"
                else if (days%10 in 2..4 && days/10 != 1) "последние $days дня"
                else "последние $days дней"
            }
        }
    }

    /**
     * Both holder types are plain wrappers, and rows look up their views by id during
     * onBindViewHolder.
     */
    class MoskvEventsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class MoskvEventsFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
