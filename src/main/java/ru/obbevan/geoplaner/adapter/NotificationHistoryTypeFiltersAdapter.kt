/*
 * Renders one row per notification type, showing its description and a checkbox, and keeps the
 * ticks in step with a NotificationHistoryFilterDialogFragment. Tapping anywhere on the row
 * toggles the checkbox. The checkbox listener then calls setChecked or setUnchecked on the
 * fragment for that type. At bind time each box is set from the fragment's checkedTypeFilters, so
 * the fragment holds the selection and the rows only display it.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.NotificationHistoryFilterDialogFragment
import ru.obbevan.geoplaner.fragment.NotificationHistoryFragment

class NotificationHistoryTypeFiltersAdapter(
    val typeFilters: Array<NotificationHistoryFragment.UserNotificationTypes>,
    val fragment: NotificationHistoryFilterDialogFragment
) : RecyclerView.Adapter<NotificationHistoryTypeFiltersAdapter.NotificationHistoryTypeFiltersHolder>() {

    class NotificationHistoryTypeFiltersHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHistoryTypeFiltersHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.notification_history_type_filter_item, parent, false)
        return NotificationHistoryTypeFiltersHolder(view)
    }

    override fun getItemCount(): Int {
        return typeFilters.size
    }

    override fun onBindViewHolder(holder: NotificationHistoryTypeFiltersHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.notification_history_type_filter_name).text =
            typeFilters[position].description
        val checkBox =
            holder.itemView.findViewById<CheckBox>(R.id.notification_history_type_filter_checkbox)
        // The row click only toggles the box, so the change reaches the fragment through the
        // checkbox listener below, the same path a direct tap on the box takes.
        holder.itemView.findViewById<RelativeLayout>(R.id.notification_history_type_filter_layout).setOnClickListener {
            checkBox.toggle()
        }
        // This listener is attached before isChecked is assigned below. If that assignment changes
        // the box's state, it fires the listener, which reports the fragment's own current state
        // back to it.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                fragment.setChecked(typeFilters[position])
            } else {
                fragment.setUnchecked(typeFilters[position])
            }
        }
        // Set both ways, so a recycled row does not keep the tick of its previous filter.
        checkBox.isChecked = fragment.checkedTypeFilters.contains(typeFilters[position])
    }
}
