/*
 * Lists the goods of a receipt in a RecyclerView, one row per ItekoOrderDetails, showing the name,
 * the quantity and the price in rubles.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.ItekoOrderDetails

class MoskvReceiptItemsAdapter(val items: List<ItekoOrderDetails>) : RecyclerView.Adapter<MoskvReceiptItemsAdapter.MoskvReceiptItemsViewHolder>() {
    class MoskvReceiptItemsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Prices get up to two fraction digits, with trailing zeros dropped and the default locale's
     * decimal separator.
     */
    val decimalFormat = DecimalFormat("#.##").also {
        it.decimalFormatSymbols = DecimalFormatSymbols(Locale.getDefault())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoskvReceiptItemsViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MoskvReceiptItemsViewHolder(inflater.inflate(R.layout.moskv_payment_details_receipt_item, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MoskvReceiptItemsViewHolder, position: Int) {
        val view = holder.itemView

        val name = view.findViewById<TextView>(R.id.moskv_payment_details_receipt_item_name)
        // Name and quantity share one line, so a goodName of Milk with qty 2 reads Milk x2.
        name.text = "${items[position].goodName} x${items[position].qty}"

        val price = view.findViewById<TextView>(R.id.moskv_payment_details_receipt_item_price)
        // rPrice is divided by 100, so 4990 reads 49.9 руб. The value is shown as stored, without
        // multiplying by qty.
        price.text = "${decimalFormat.format(items[position].rPrice / 100.0)} руб"
    }

}
