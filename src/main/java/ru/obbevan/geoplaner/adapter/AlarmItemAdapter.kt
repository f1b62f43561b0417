/*
 * Shows each AlarmItem of a shared list as a row with a time label, an on/off switch, a delete
 * button and seven day buttons. Picked times and toggled days are written straight into the list
 * item at the bound position. Switch and delete clicks are handed to the AlarmsFragment, which
 * reads the views back and updates or removes alarms.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.alarm_item.view.*

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.AlarmsFragment
import ru.obbevan.geoplaner.net.entity.AlarmItem
import ru.obbevan.geoplaner.picker.TimePickerDialogFragment

class AlarmItemAdapter(val alarms: List<AlarmItem>, val context: Context, val fragment: AlarmsFragment) :
        RecyclerView.Adapter<AlarmItemAdapter.AlarmItemHolder>() {

    class AlarmItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: AlarmItemHolder, position: Int) {
        val itemView = holder.itemView

        // alarm time, opens a time picker on click
        val alarmTimeView = itemView.alarm_item_time
        /**
         * A null time is only shown as 08:00; the item keeps null until a time is picked.
         */
        alarmTimeView.text = alarms[position].time ?: "08:00"
        alarmTimeView.setOnClickListener {
            val pickerDialog = TimePickerDialogFragment()
            pickerDialog.listener = { time ->
                alarmTimeView.text = time
                alarms[position].time = time
            }
            pickerDialog.show(fragment.childFragmentManager, "timePicker")
        }

        // on/off switch
        val alarmStateView = itemView.alarm_item_state
        alarmStateView.isChecked = alarms[position].isOn ?: true
        /**
         * The adapter does not set isOn itself, so the switch value reaches the item only through
         * the fragment's read of the views.
         */
        alarmStateView.setOnClickListener {
            // read changes to alarms object before updating them
            fragment.readAlarmsFromViews()
            fragment.updateTrackerAlarms()
        }

        // delete button
        val buttonView = itemView.alarm_item_delete
        buttonView.setOnClickListener {
            // Removal is left to the fragment, given the position captured when this row was
            // bound.
            fragment.deleteAlarm(position)
        }

        // days of week selected
        val daysOfWeek = alarms[position].schedule ?: "0111110"
        for (i in 0..6) {
            // get day button
            val dayView = itemView.findViewById<Button>(context.resources.getIdentifier(
                    "alarm_item_day_${i + 1}", "id", context.packageName))

            // set background based on selected days
            if (daysOfWeek[i] == '1')
                // Unselected days are set back to gray, so a recycled view does not keep the blue
                // background from an earlier item.
                dayView.setBackgroundResource(R.drawable.background_rounded_blue)
            else dayView.setBackgroundResource(R.drawable.background_rounded_gray)

            dayView.setOnClickListener {
                // A null schedule starts from the default shown above.
                when ((alarms[position].schedule ?: daysOfWeek)[i]) {
                    '0' -> {
                        // Example: with a null schedule and i = 0, 0111110 becomes 1111110 and is
                        // stored, so the default becomes real data on the first toggle. Characters
                        // other than '0' and '1' match neither branch and leave the day unchanged.
                        alarms[position].schedule = (alarms[position].schedule ?: daysOfWeek).replaceRange(i, i + 1, "1")
                        it.setBackgroundResource(R.drawable.background_rounded_blue)
                    }
                    '1' -> {
                        alarms[position].schedule = (alarms[position].schedule ?: daysOfWeek).replaceRange(i, i + 1, "0")
                        it.setBackgroundResource(R.drawable.background_rounded_gray)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return alarms.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            AlarmItemAdapter.AlarmItemHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return AlarmItemHolder(inflater.inflate(R.layout.alarm_item, parent, false))
    }
}
