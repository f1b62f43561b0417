/*
 * Lists purchases and top-ups taken from a MoskvPaymentsFragment in a RecyclerView, with one
 * footer row after them. Each item row shows a colored signed amount, a type description and a
 * time, and a tap hands that purchase back to the fragment. The footer offers loading more through
 * getMorePayments and a reload through getPayments. Both read rangeEndTime and transactionType
 * from the fragment.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.MoskvPaymentsFragment
import ru.obbevan.geoplaner.net.entity.ItekoPaymentType
import ru.obbevan.geoplaner.net.entity.ItekoPurchase

class MoskvPaymentsAdapter(var payments: MutableList<ItekoPurchase>, val fragment: MoskvPaymentsFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class MoskvPaymentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class MoskvPaymentsFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_FOOTER = 1
    }

    /**
     * Holds the most recently bound footer view and stays null until the footer has been bound
     * once.
     */
    var footerView: View? = null

    /**
     * Amounts get at most two fraction digits, with trailing zeros dropped and the default
     * locale's separator, so a stored 1050 is shown as 10.5 after the division by 100.
     */
    val decimalFormat = DecimalFormat("#.##").also {
        it.decimalFormatSymbols = DecimalFormatSymbols(Locale.getDefault())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return when (viewType) {
            TYPE_ITEM -> MoskvPaymentsViewHolder(inflater.inflate(R.layout.moskv_payments_list_item, parent, false))
            TYPE_FOOTER -> MoskvPaymentsFooterViewHolder(inflater.inflate(R.layout.moskv_payments_list_footer, parent, false))
            else -> MoskvPaymentsViewHolder(inflater.inflate(R.layout.moskv_payments_list_item, parent, false))
        }
    }

    /**
     * There is one row more than there are payments, so the footer exists even for an empty list:
     * with 3 payments there are 4 rows, positions 0 to 2 are items and position 3 is the footer.
     */
    override fun getItemCount(): Int { return payments.size + 1 }

    override fun getItemViewType(position: Int): Int {
        return if (position < payments.size) TYPE_ITEM else TYPE_FOOTER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView

        when (holder.itemViewType) {
            TYPE_ITEM -> {
                val signView = view.findViewById<TextView>(R.id.moskv_payments_item_tv_sign_rub)
                val descriptionView = view.findViewById<TextView>(R.id.moskv_payments_item_description)
                val sumView = view.findViewById<TextView>(R.id.moskv_payments_sum)

                val operationType = payments[position].transactionType
                val paymentSum = decimalFormat.format(payments[position].transactionSum / 100.0)

                // Type 1 gets a green plus amount and type 2 a red minus amount. Any other type
                // writes a placeholder into the sum view and leaves the description and sign views
                // with whatever text they held before.
                when (operationType) {
                    1 -> { // Пополнение
                        descriptionView.text = ItekoPaymentType.REPLENISHMENT.description
                        signView.text = "+₽"

                        val html = "<font color='green'>+$paymentSum₽</font> "
                        setSpannableText(html, sumView)
                    }
                    2 -> { // Снятие
                        descriptionView.text = ItekoPaymentType.WITHDRAWAL.description
                        signView.text = "-₽"

                        val html = "<font color='red'>-$paymentSum₽</font> "
                        setSpannableText(html, sumView)
                    }

                    else -> sumView.text = "NaN руб"
                }

                val timeView = view.findViewById<TextView>(R.id.moskv_payments_time)
                // orderDate is treated as seconds and scaled to milliseconds, then printed as
                // HH:mm in the default time zone.
                val transactionDate = payments[position].orderDate.toLong() * 1000
                timeView.text = SimpleDateFormat("HH:mm", Locale("ru")).format(transactionDate)

                // A tap passes the purchase at this row's position to the fragment's
                // openPaymentDetails.
                view.setOnClickListener { fragment.openPaymentDetails(payments[position]) }

            }
            TYPE_FOOTER -> {
                footerView = view

                val moreLayout = view.findViewById<RelativeLayout>(R.id.load_more_btn)
                val loadingLayout = view.findViewById<RelativeLayout>(R.id.load_more_progress_container)
                val errorLayout = view.findViewById<RelativeLayout>(R.id.load_more_error)

                val daysShown = view.findViewById<TextView>(R.id.moskv_payments_list_footer_days_shown)

                // Each bind of the footer resets it to show the load-more button and hide the
                // progress indicator. Only the reload handler hides the error layout.
                moreLayout.visibility = View.VISIBLE
                loadingLayout.visibility = View.GONE

                val days = ((Date().time - fragment.rangeEndTime.time) / DateUtils.DAY_IN_MILLIS)
                daysShown.text = ""
                if (payments.isEmpty()) {
                    daysShown.text = "Нет событий за этот день"
                } else {
                    daysShown.text = ""
                }

                // The handler hides the button, then passes the footer view and the fragment's
                // current transactionType to getMorePayments.
                view.findViewById<TextView>(R.id.moskv_payments_list_footer_more_load).setOnClickListener {
                    moreLayout.visibility = View.GONE

                    fragment.getMorePayments(view, fragment.transactionType)
                }

                view.findViewById<TextView>(R.id.moskv_payments_list_footer_reload).setOnClickListener {
                    errorLayout.visibility = View.GONE
                    loadingLayout.visibility = View.VISIBLE

                    // Builds a one-day window that starts at rangeEndTime. The calendar moves
                    // forward a day to get endTime, then back a day to get startTime, so for a
                    // time T the request spans T to T plus one day.
                    val calendar = Calendar.getInstance()
                    calendar.time = fragment.rangeEndTime
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                    val endTime = calendar.time
                    calendar.add(Calendar.DAY_OF_YEAR, -1)
                    val startTime = calendar.time

                    fragment.getPayments(startTime, endTime, fragment.transactionType)
                }
            }

        }
    }

    /**
     * Picks the Russian word form from the last digit, with 1 handled on its own and the teens
     * taking дней. For example, 21 gives последний 21 день, 22 gives последние 22 дня, and 12
     * gives последние 12 дней.
     */
    private fun generateDaysText(days: Int): String {
        return when (days) {
            1 -> "последний день"
            2, 3, 4 -> "последние $days дня"
            else -> {
                when {
                    ((days % 10) == 1) && days != 11 -> "последний $days день"
                    ((days % 10) in arrayOf(2, 3, 4)) && ((days / 10) != 1) -> "последние $days дня"
                    else -> "последние $days дней"
                }
            }
        }
    }

    /**
     * Parses the HTML so the font color tag becomes a span. API 24 and newer use the overload that
     * takes flags, and older versions use the single-argument one.
     */
    fun setSpannableText(str: String, textView: TextView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
        } else {
            textView.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE)
        }
    }

}
