/*
 * Lists active recurring payments, each row showing the amount with a rouble sign, the card's pan
 * string and a cancel button. Pressing cancel passes the row's orderId, converted with toLong, to
 * cancelRecurrentPayment on the PaymentFragment given at construction. The adapter itself only
 * reads the list.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.PaymentFragment
import ru.obbevan.geoplaner.net.entity.RecurrentPaymentsDTO

class PaymentRecurrentDetailsItemAdapter(
    val recurrentDetails: List<RecurrentPaymentsDTO>,
    val fragment: PaymentFragment
) : RecyclerView.Adapter<PaymentRecurrentDetailsItemAdapter.PaymentRecurrentDetailsitemViewHolder>() {
    class PaymentRecurrentDetailsitemViewHolder(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PaymentRecurrentDetailsitemViewHolder {
        val inflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Inflated against parent for its layout params but not attached, because RecyclerView
         * adds the row itself.
         */
        val view = inflater.inflate(
            R.layout.payment_recurrent_details_item,
            parent,
            false
        )
        return PaymentRecurrentDetailsitemViewHolder(view)
    }


    override fun getItemCount(): Int {
        return recurrentDetails.size
    }

    override fun onBindViewHolder(
        holder: PaymentRecurrentDetailsitemViewHolder,
        position: Int
    ) {
        val item = holder.itemView
        val sum = item.findViewById<TextView>(R.id.payment_recurrent_detail_sum)
        // amount is shown by plain interpolation followed by ₽, with no grouping or rounding.
        sum.text = "${recurrentDetails[position].amount}₽"
        val cardNum = item.findViewById<TextView>(R.id.payment_recurrent_detail_card_num)
        cardNum.text = recurrentDetails[position].pan
        // The click handler indexes recurrentDetails with the position captured at bind time, so
        // the list must still hold that entry when the button is pressed.
        item.findViewById<Button>(R.id.payment_recurrent_detail_cancel)
            .setOnClickListener {
                fragment.cancelRecurrentPayment(recurrentDetails[position].orderId.toLong())
            }
    }

}
