/*
 * Lists payment history entries, one row per entry, showing the operation name, the date text and
 * the amount. Top-ups and charges also get a resulting balance line. Amounts and balances arrive
 * as strings and are parsed into numbers only for display through formatBalance.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.NumberFormat
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.HistoryViewDTO
import ru.obbevan.geoplaner.net.entity.TimeZone
import splitties.resources.color

class PaymentHistoryAdapter(val history: Array<HistoryViewDTO>, val tz : TimeZone) :
    RecyclerView.Adapter<PaymentHistoryAdapter.HistoryItemHolder>() {
    /**
     * Keeps no view references, so onBindViewHolder finds the row's views on every bind.
     */
    class HistoryItemHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryItemHolder {
        val inflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(
            R.layout.payment_history_item,
            parent,
            false
        )
        return HistoryItemHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryItemHolder, position: Int) {
        val view = holder.itemView
        val operation = view.findViewById<TextView>(R.id.payment_history_item_operation)
        operation.text = history[position].operationFormat
        val date = view.findViewById<TextView>(R.id.payment_history_item_date)
        date.text = history[position].operationDate
        val sum = view.findViewById<TextView>(R.id.payment_history_item_sum)
        sum.text = if (history[position].operationSumm.contains("-")) {
            ""
        } else {
            formatBalance(history[position].operationSumm.toDouble())
        }
        val balance = view.findViewById<TextView>(R.id.payment_history_item_balance)
        // Only "Пополнение" and "Списание" get a colour and a balance line. Rows with any other
        // operation get the layout's colour and no balance line.
        when (history[position].operationFormat) {
            "Пополнение" -> {
                sum.setTextColor(Color.parseColor("#88cc00"))
                // The balance string is parsed the same way, so it must be numeric for both of
                // these operations.
                balance.text = "Баланс: " + formatBalance(history[position].operationBalance.toDouble())
            }
            "Списание" -> {
                sum.setTextColor(Color.parseColor("#cc0088"))
                balance.text = "Баланс: " + formatBalance(history[position].operationBalance.toDouble())
            }
            else -> {
                sum.setTextColor(view.context.color(R.color.text_dark))
                balance.text = ""
            }
        }
    }

    override fun getItemCount(): Int {
        return history.size
    }

    /**
     * Formats with the pattern "###,###.##": digits are grouped by three, at most two decimals are
     * kept and trailing zeros are dropped, then ₽ is appended. For example, 1500.0 becomes 1,500₽
     * or 1 500₽ depending on the default locale's grouping separator, and 12.346 becomes 12.35₽.
     */
    private fun formatBalance(sum: Double): String {
        val formatter = NumberFormat.getInstance() as DecimalFormat
        val symbols = formatter.decimalFormatSymbols

        symbols.groupingSeparator = ' '

        return DecimalFormat("###,###.##").format(sum) + "₽"
    }
}
