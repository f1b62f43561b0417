/*
 * Shows one row per tracker on the payment screen, with its icon, name, status change time and
 * subscription amount. A tap on a row becomes a pause or resume request on the owning
 * PaymentFragment. The list and the fragment are passed in at construction. The adapter only reads
 * the list, and it asks the fragment both for tracker icons and for tracker state changes.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.PaymentFragment
import ru.obbevan.geoplaner.net.entity.TrackerStatus
import ru.obbevan.geoplaner.net.entity.TrackersPayInfoDTO

class PaymentDetailsTrackers(
    val trackersDetails: List<TrackersPayInfoDTO>,
    val fragment: PaymentFragment
) : RecyclerView.Adapter<PaymentDetailsTrackers.PaymentDetailsTrackersViewHolder>() {
    /**
     * Holds no view references, so every bind looks up the row's child views again with
     * findViewById.
     */
    class PaymentDetailsTrackersViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PaymentDetailsTrackersViewHolder {
        val inflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Passing parent with attachToRoot false gives the row the parent's layout params and
         * leaves it to RecyclerView to add the row.
         */
        val view = inflater.inflate(
            R.layout.payment_details_tracker_item,
            parent,
            false
        )
        return PaymentDetailsTrackersViewHolder(view)
    }

    override fun getItemCount(): Int {
        return trackersDetails.size
    }

    override fun onBindViewHolder(holder: PaymentDetailsTrackersViewHolder, position: Int) {
        val v = holder.itemView
        // The listener reads the list at click time through the position captured at bind. Only
        // ACTIVATED trackers (paused) and PAUSED trackers (resumed) react, and a tap on any other
        // status does nothing.
        v.findViewById<RelativeLayout>(R.id.payment_details_tracker_layout).setOnClickListener {
            when (trackersDetails[position].trackerStatus) {
                TrackerStatus.ACTIVATED -> fragment.pauseTracker(trackersDetails[position].trackerId)
                TrackerStatus.PAUSED -> fragment.resumeTracker(trackersDetails[position].trackerId)
                else -> {
                }
            }
        }
        // A null trackerId is sent to getTrackerIcon as 0L, so the fragment always receives a
        // non-null id.
        v.findViewById<ImageView>(R.id.payment_details_tracker_icon).setImageDrawable(
            fragment.getTrackerIcon(
                if (trackersDetails[position].trackerId != null)
                    trackersDetails[position].trackerId
                else
                    0L
            )
        )
        val tv = v.findViewById<TextView>(R.id.payment_details_tracker_name)
        tv.text = trackersDetails[position].trackerName
        val status = v.findViewById<TextView>(R.id.payment_details_tracker_change_date)
        // Paused and deactivated rows both show pauseStatusTimestamp, formatted as 24-hour time
        // followed by a two-digit day, month and year. Any other status leaves the view's text as
        // it is.
        when (trackersDetails[position].trackerStatus) {
            TrackerStatus.PAUSED -> status.text = "Приостановлен " +
                    DateFormat.format(
                        "HH:mm:ss dd.MM.yy",
                        trackersDetails[position].pauseStatusTimestamp
                    )
            TrackerStatus.DEACTIVATED -> status.text = "Деактивирован " +
                    DateFormat.format(
                        "HH:mm:ss dd.MM.yy",
                        trackersDetails[position].pauseStatusTimestamp
                    )
            else -> {
            }
        }
        val tvAmount = v.findViewById<TextView>(R.id.payment_details_tracker_amount)
        // abonAmount goes into the text by plain string interpolation with the rouble sign
        // appended, with no number formatting.
        tvAmount.text = "${trackersDetails[position].abonAmount}₽"
    }
}
