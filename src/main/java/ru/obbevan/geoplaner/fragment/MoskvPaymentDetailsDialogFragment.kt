package ru.obbevan.geoplaner.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.MoskvReceiptItemsAdapter
import ru.obbevan.geoplaner.net.entity.ItekoPurchaseOLD

class MoskvPaymentDetailsDialogFragment : DialogFragment() {

    /**
     * Must be assigned before the dialog is shown; onCreateDialog dereferences it with !! and
     * throws if it is still null.
     */
    var itekoPurchase: ItekoPurchaseOLD? = null


    /**
     * Shows at most two fractional digits and drops trailing zeros, with the decimal separator
     * taken from the device locale.
     */
    val decimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.getDefault()))

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val view = inflater.inflate(R.layout.moskv_payment_details_fragment, null)

        // Описание "Заказ в школу"
        view.findViewById<TextView>(R.id.moskv_payment_details_description).text = itekoPurchase!!.orderType

        // Время заказа (дата)
        view.findViewById<TextView>(R.id.moskv_payment_details_order_date).text =
            SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale("ru")).format(itekoPurchase!!.orderDate)

        // Вид заказа: Завтрак1
        view.findViewById<TextView>(R.id.moskv_payment_details_order_type).text = itekoPurchase!!.orderType

        // Сумма заказа
        view.findViewById<TextView>(R.id.moskv_payment_details_order_sum).text = decimalFormat.format(itekoPurchase!!.rSum / 100.0) + " руб"

        // Способ оплаты
        view.findViewById<TextView>(R.id.moskv_payment_details_order_paid_by)
            .text = if (itekoPurchase!!.sumByCard != 0L)
                        "оплачено картой"
                    else
                        "оплачено наличными"

        // Состав заказа
        view.findViewById<RecyclerView>(R.id.moskv_payment_details_order_purchase_list)
            .adapter = MoskvReceiptItemsAdapter(itekoPurchase!!.orderDetails)

        builder.setView(view)
        // Not cancelable, so the dialog closes only through the OK button.
        builder.setCancelable(false)
        builder.setPositiveButton("Ок") { di, _ -> di.dismiss() }


        // Create the AlertDialog object and return it
        return builder.create()
    }

}
