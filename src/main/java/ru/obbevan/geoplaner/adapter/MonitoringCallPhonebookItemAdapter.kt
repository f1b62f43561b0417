/*
 * Shows a list of phone book entries, each row giving a phone number and a name, and passes the
 * tapped entry's phone to the makeMonitoringCall callback supplied by the owner. The adapter only
 * reads the numbers array, and RecyclerView drives it through onCreateViewHolder and
 * onBindViewHolder.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.PhoneBookItem

class MonitoringCallPhonebookItemAdapter(
        val numbers: Array<PhoneBookItem>,
        val makeMonitoringCall: (phoneNumber: String) -> Unit
): RecyclerView.Adapter<MonitoringCallPhonebookItemAdapter.MonitoringCallPhonebookItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitoringCallPhonebookItemHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.monitoring_call_phonebook_item, parent, false)

        return MonitoringCallPhonebookItemHolder(itemView)
    }

    override fun getItemCount(): Int {
        return numbers.size
    }

    /**
     * Views are looked up and the click listener is replaced on every bind, so a recycled row
     * carries nothing over from the entry it showed before.
     */
    override fun onBindViewHolder(holder: MonitoringCallPhonebookItemHolder, position: Int) {
        val itemView = holder.itemView
        val tvNumber = itemView.findViewById<TextView>(R.id.monitoring_call_phonebook_item_number)
        tvNumber.text = numbers[position].phone
        val tvName = itemView.findViewById<TextView>(R.id.monitoring_call_phonebook_item_name)
        tvName.text = numbers[position].name
        itemView.findViewById<RelativeLayout>(R.id.monitoring_call_phonebook_item_layout)
            .setOnClickListener { v -> makeMonitoringCall(numbers[position].phone) }
    }

    class MonitoringCallPhonebookItemHolder(itemView: View): androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
}
