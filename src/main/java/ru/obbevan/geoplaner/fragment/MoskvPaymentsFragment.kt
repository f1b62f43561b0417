/*
 * Shows a contract's payments one day at a time, along with a balance, a type filter (all, 1 or 2)
 * and a button that opens MoskvPaymentActivity with the contract id. The day arrows, the date
 * picker and the filter each change the shared calendar or transactionType and then call
 * updateData. updateData reads the tracker from the parent MoskvInfoFragment, turns the chosen day
 * into start and end Dates, and starts getPayments and getBalance. Both run as coroutines on the
 * main dispatcher and make their network calls on IO. getPayments replaces the list, and
 * getMorePayments appends the day before rangeEndTime and moves that bound back a day; both sort
 * MoskvPaymentsAdapter.payments newest first.
 */
package ru.obbevan.geoplaner.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MoskvPaymentActivity
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.MoskvPaymentsAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ItekoPaymentType
import ru.obbevan.geoplaner.net.entity.ItekoPurchase
import ru.obbevan.geoplaner.net.entity.ItekoPurchaseOLD
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class MoskvPaymentsFragment : Fragment() {

    val log = AnkoLogger<MoskvPaymentsFragment>()

    /**
     * Like apiClient and utils, this is resolved on first use from the Geoplaner application
     * object; requireActivity throws if the fragment is not attached at that moment.
     */
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }

    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }

    val utils: Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }

    /**
     * Created only when first accessed, through Anko's indeterminateProgressDialog on the host
     * activity.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }
    /**
     * Start (midnight) of the oldest day loaded so far. updateData sets it to the chosen day, and
     * each successful getMorePayments moves it back one day.
     */
    var rangeEndTime = Date()

    /** Counts the day loads of getPayments; only the latest one fills the list. */
    var dayLoads = 0

    /**
     * Null until the first updateData, which runs at the end of onViewCreated; the pay button and
     * getBalance rely on that with tracker!!.
     */
    var tracker: ProfileTrackerDTO? = null

    /**
     * The chosen day. After updateData its time of day is 00:00:00, which the arrows and date
     * picker keep when they change the date.
     */
    val calendar: Calendar = Calendar.getInstance()
    /**
     * 0 shows all purchases, and 1 or 2 keeps only purchases with that transactionType. These
     * values follow the rg_type_all, rg_type_income and rg_type_loss radio buttons.
     */
    var transactionType = 0

    /**
     * Prints at most two fraction digits with the device locale's separator, for example 10.5
     * gives "10.5" and 7.0 gives "7".
     */
    val decimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.getDefault()))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_moskv_payments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Kept in step with the rg_type_all check below, so a recreated view starts unfiltered
        // again.
        transactionType = 0

        // Moves the chosen day by one and reloads. Since calendar sits at midnight, stepping into
        // a future day makes updateData cap both bounds at now.
        requireView().findViewById<ImageView>(R.id.moskv_payments_calendar_previous).setOnClickListener {
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            updateData()
        }

        requireView().findViewById<ImageView>(R.id.moskv_payments_calendar_next).setOnClickListener {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            updateData()
        }

        requireView().findViewById<RelativeLayout>(R.id.moskv_payments_calendar_selector_layout).setOnClickListener {
            // The picker opens on the current calendar date. The callback changes only year, month
            // and day, so the time of day left by updateData stays.
            val dpd = DatePickerDialog.newInstance(
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        calendar.set(Calendar.YEAR, year)
                        calendar.set(Calendar.MONTH, monthOfYear)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        updateData()
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            )

            dpd.setAccentColor(resources.getColor(R.color.normal))

            // The picker is shown through the activity's framework fragmentManager under the tag
            // "datePicker".
            dpd.show(requireActivity().fragmentManager, "datePicker")
        }

        var itekoPurchases = ArrayList<ItekoPurchase>()
        // The adapter starts with an empty list and a reference to this fragment; later loads
        // change only adapter.payments.
        requireView().findViewById<RecyclerView>(R.id.moskv_payments_list).adapter = MoskvPaymentsAdapter(itekoPurchases, this)


        requireView().findViewById<RecyclerView>(R.id.moskv_payments_list).addItemDecoration(
            DividerItemDecoration(
                context,
                R.drawable.recycler_items_divider
            )
        )


        // The check is made before the listener is attached, so it does not start an extra load.
        requireView().findViewById<RadioGroup>(R.id.moskv_payments_rg_type).check(R.id.rg_type_all)
        requireView().findViewById<RadioGroup>(R.id.moskv_payments_rg_type).setOnCheckedChangeListener { _: RadioGroup, _: Int ->

            val idx = requireView().findViewById<RadioGroup>(R.id.moskv_payments_rg_type).checkedRadioButtonId
            var newTransactionType = 0

            // An id that matches none of the three buttons leaves the type at 0, which means all.
            when (idx) {
                requireView().findViewById<RadioButton>(R.id.rg_type_all).id -> newTransactionType = 0
                requireView().findViewById<RadioButton>(R.id.rg_type_income).id -> newTransactionType = 1
                requireView().findViewById<RadioButton>(R.id.rg_type_loss).id -> newTransactionType = 2
            }

            transactionType = newTransactionType
            updateData()
        }


        // tracker has already been filled by the updateData call at the end of onViewCreated,
        // before any click can arrive.
        requireView().findViewById<Button>(R.id.moskv_payments_to_pay).setOnClickListener {
            val intent = Intent(activity, MoskvPaymentActivity::class.java)
            // The contract id is passed as a String extra under the key "contractId".
            intent.putExtra("contractId", tracker!!.isppContractId.toString())
            startActivity(intent)
        }

        updateData()
    }


    fun updateData() {

        // Requires the parent fragment to be a MoskvInfoFragment, otherwise the cast throws. The
        // tracker is re-read on every call so the shown balance follows the parent's current one.
        // If the contract balance is null, "0" is shown until getBalance replies.
        tracker = (parentFragment as MoskvInfoFragment).tracker
        if (tracker!!.isppContractBalance != null) {
            requireView().findViewById<TextView>(R.id.moskv_payments_balance).text = decimalFormat.format(tracker!!.isppContractBalance!!)
        } else {
            requireView().findViewById<TextView>(R.id.moskv_payments_balance).text = "0"
        }

        // If the chosen moment is still ahead of now, the range ends now; otherwise it ends at
        // 23:59:59 of the chosen day. For example, with calendar at 15 March 10:00 and now at
        // 14:00, endDate becomes 15 March 23:59:59.
        val endDate = if (Calendar.getInstance().time.before(calendar.time)) {
            Calendar.getInstance().time
        }else {
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.time
        }

        // Moving calendar to midnight gives startDate and also leaves calendar where the arrows
        // and rangeEndTime expect it.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)


        var startDate = calendar.time
        // For a future day, midnight is still ahead of now, so the start is capped at now. It is
        // read after endDate, so startDate is not earlier than endDate.
        if (startDate.after(Calendar.getInstance().time)){
            startDate = Calendar.getInstance().time
        }

        // The earlier bound (midnight, or now) is passed first, as getPayments expects.
        getPayments(startDate, endDate, transactionType)
        // Runs alongside getPayments; when it succeeds it overwrites the tracker balance written
        // above.
        getBalance()
        // calendar is now at midnight of the chosen day, so the first load-more asks for the day
        // before it.
        rangeEndTime = calendar.time
    }

    private fun getPayment() {
        // Fills the weekday label with the full localized weekday name and the date label as
        // dd.MM.yyyy, both from calendar.
        requireView().findViewById<TextView>(R.id.moskv_payments_calendar_selector_weekday).text = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        requireView().findViewById<TextView>(R.id.moskv_payments_calendar_selector_date).text = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)
    }

    fun getBalance() {
        GlobalScope.launch (Dispatchers.Main) {
            try {
                val balance = withContext(Dispatchers.IO) {
                    // The request uses the login phone and token from the user profile and the
                    // tracker's contract id.
                    apiClient.getBalance(userContext.userProfile.isppLoginPhone, userContext.userProfile.isppToken, tracker!!.isppContractId)
                }
                // view is null once the fragment's view is gone, and then the result is dropped.
                if (view?.findViewById<TextView>(R.id.moskv_payments_balance) !== null){
                    // totalBalance is passed through Utils.convertPennyToRubText before it is
                    // shown.
                    requireView().findViewById<TextView>(R.id.moskv_payments_balance).text = Utils.convertPennyToRubText(balance.totalBalance)
                }
            } catch (e: Exception) {
                // The balance from the tracker stays shown.
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
            }
        }

    }

    /**
     * The transactionType parameter shadows the field. loadMoreView is the list footer, and it is
     * used here only to show the error state.
     */
    fun getMorePayments(loadMoreView: View?, transactionType: Int){

        GlobalScope.launch(Dispatchers.Main) {
            try {

                // For example, if rangeEndTime is 15 March 00:00, the request covers 14 March
                // 00:00 to 15 March 00:00, both in milliseconds.
                val cal = Calendar.getInstance()
                cal.time = rangeEndTime
                val endDate = cal.time.time
                cal.add(Calendar.DAY_OF_YEAR, -1)
                val startDate = cal.time.time

                 val payments : List<ItekoPurchase> = withContext(Dispatchers.IO) {
                     apiClient.getPurchases(userContext.userProfile.isppLoginPhone, userContext.userProfile.isppToken, tracker!!.isppContractId, startDate.toLong(), endDate.toLong(), 10L, 0)
                 }

                // This is reached only after the request returns, so a failed call leaves the
                // window where it was and a retry asks for the same day.
                rangeEndTime = cal.time

                val itemsList = mutableListOf<ItekoPurchase>()
                var adapter = requireView().findViewById<RecyclerView>(R.id.moskv_payments_list).adapter as MoskvPaymentsAdapter
                // Items are compared position by position with the current list by hashCode. A
                // purchase is appended only where its hash differs and, for types 1 and 2, only if
                // its transactionType matches the filter. When the list is empty, every purchase
                // of the filter's type is taken.
                if  (adapter.payments.size > 0){
                    when (transactionType){
                        0 -> {
                            // For example, with a current list [A, B, C] and a reply [A, D],
                            // position 0 matches and is skipped, and D differs from B at position
                            // 1 and is added.
                            for (i in payments.indices){
                                if(i >= adapter.payments.size || adapter.payments[i].hashCode() != payments[i].hashCode()){
                                    itemsList.add(payments[i])
                                }
                            }
                        }
                        1 -> {
                            for (i in payments.indices){
                                if((i >= adapter.payments.size || adapter.payments[i].hashCode() != payments[i].hashCode()) && payments[i].transactionType == 1){
                                    itemsList.add(payments[i])
                                }
                            }
                        }
                        2 -> {
                            for (i in payments.indices){
                                if((i >= adapter.payments.size || adapter.payments[i].hashCode() != payments[i].hashCode()) && payments[i].transactionType == 2){
                                    itemsList.add(payments[i])
                                }
                            }
                        }
                    }
                } else {
                    itemsList.addAll(payments.filter { transactionType == 0 || it.transactionType == transactionType })
                }

                requireView().findViewById<RecyclerView>(R.id.moskv_payments_list).adapter.let {
                    adapter = (it as MoskvPaymentsAdapter)
                    adapter.payments.addAll(itemsList)
                    // Sorting ascending and then reversing gives newest-first order by orderDate.
                    // The adapter gets a new list object, and equal orderDates come out in reverse
                    // of their sorted order.
                    adapter.payments = adapter.payments.sortedBy { it.orderDate }.reversed().toMutableList()
                    it.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                if (loadMoreView !== null) {
                    val loadMoreBtn: RelativeLayout = loadMoreView.findViewById(R.id.load_more_btn)
                    val loadMoreContainer: RelativeLayout = loadMoreView.findViewById(R.id.load_more_progress_container)
                    val loadMoreError: RelativeLayout = loadMoreView.findViewById(R.id.load_more_error)

                    // The footer's button and spinner are hidden and its error block is shown.
                    loadMoreBtn.visibility = View.GONE
                    loadMoreContainer.visibility = View.GONE
                    loadMoreError.visibility = View.VISIBLE
                }
                FirebaseCrashlytics.getInstance().log(e.toString())

                log.error(e.message)
                // If the fragment has no activity, the coroutine ends without a toast.
                Toast.makeText(activity ?: return@launch, "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun getPayments(startDate: Date, endDate: Date, transactionType: Int) {
        // The labels are taken from calendar, not startDate, so they show the chosen day even when
        // startDate was capped at now.
        requireView().findViewById<TextView>(R.id.moskv_payments_calendar_selector_weekday).text = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        requireView().findViewById<TextView>(R.id.moskv_payments_calendar_selector_date).text = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)
        // Each call takes a new token. For example, if two day changes start loads 1 and 2, load 1
        // returns to find dayLoads at 2 and is dropped.
        val dayLoad = ++dayLoads

        GlobalScope.launch (Dispatchers.Main) {
            try {

                    // The list is cleared before the request and only the latest load fills it, so
                    // results from an earlier day or filter never mix with the new ones. The footer
                    // is reset to show the load-more button.
                    requireView().findViewById<RecyclerView>(R.id.moskv_payments_list).adapter.let {
                        val adapter = (it as MoskvPaymentsAdapter)
                        adapter?.payments?.clear()

                        val footerView = adapter?.footerView
                        if (footerView != null) {
                            val loadMoreBtn: RelativeLayout = footerView.findViewById(R.id.load_more_btn)
                            val loadMoreContainer: RelativeLayout = footerView.findViewById(R.id.load_more_progress_container)
                            val loadMoreError: RelativeLayout = footerView.findViewById(R.id.load_more_error)

                            loadMoreBtn.visibility = View.VISIBLE
                            loadMoreContainer.visibility = View.GONE
                            loadMoreError.visibility = View.GONE
                        }
                    }

                // Получение транзакций
                val purchases = withContext(Dispatchers.IO) {
                    // Both bounds are sent as epoch milliseconds, along with the same 10L and 0
                    // arguments that getMorePayments uses.
                    apiClient.getPurchases(userContext.userProfile.isppLoginPhone, userContext.userProfile.isppToken, tracker!!.isppContractId, startDate.time, endDate.time, 10L, 0)
                }
                // Another day or filter was chosen while this one loaded: its own load fills the list.
                if (dayLoad != dayLoads) return@launch
                // Logs the filter, the range and each returned purchase through Log.e under the
                // tag "getPurchases".
                Log.e("getPurchases", "transactionType: ${transactionType}")
                Log.e("getPurchases", "time: ${startDate.time}---${endDate.time}")
                for (iteko in purchases){
                    Log.e("getPurchases", "iteko: ${iteko}")
                }
                val itemsList = mutableListOf<ItekoPurchase>()

                // A transactionType other than 0, 1 or 2 matches no branch and leaves the list
                // empty.
                when (transactionType){
                    0 -> itemsList.addAll(purchases)
                    1 -> {
                        for (item in purchases){
                            if(item.transactionType == 1){
                                itemsList.add(item)
                            }
                        }
                    }
                    2 -> {
                        for (item in purchases){
                            if(item.transactionType == 2){
                                itemsList.add(item)
                            }
                        }
                    }
                }
                // endDate is the later bound, so this difference is the length of the range in
                // milliseconds. When it is under 10 ms, as when both bounds were capped at now,
                // the list stays empty.
                if (endDate.time - startDate.time < 10){
                    itemsList.clear()
                }

                requireView().findViewById<RecyclerView>(R.id.moskv_payments_list).adapter.let {
                    var adapter = (it as MoskvPaymentsAdapter)
                    adapter.payments.addAll(itemsList)
                    // Orders the list newest first by orderDate, as getMorePayments does, before
                    // the adapter is told to redraw.
                    adapter.payments = adapter.payments.sortedBy { it.orderDate }.reversed().toMutableList()
                    it.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())

                log.error(e.message)
                // The view may be gone by the time the request fails, so it is looked up
                // null-safely before the footer is switched to its error state.
                val paymentsList = view?.findViewById<RecyclerView>(R.id.moskv_payments_list)
                if (paymentsList != null) {
                    val footerView = (paymentsList.adapter as MoskvPaymentsAdapter).footerView
                    if (footerView != null) {
                        val loadMoreBtn: RelativeLayout = footerView.findViewById(R.id.load_more_btn)
                        val loadMoreContainer: RelativeLayout = footerView.findViewById(R.id.load_more_progress_container)
                        val loadMoreError: RelativeLayout = footerView.findViewById(R.id.load_more_error)

                        loadMoreBtn.visibility = View.GONE
                        loadMoreContainer.visibility = View.GONE
                        loadMoreError.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * A row of the list (an ItekoPurchase) shown in the details dialog: the list carries no receipt
     * lines or discounts, and a purchase of the school card is paid by card.
     */
    fun openPaymentDetails(purchase: ItekoPurchase) = openPaymentDetails(ItekoPurchaseOLD(
        Date(purchase.orderDate * 1000), purchase.transactionType.toString(),
        ItekoPaymentType.values().firstOrNull { it.code == purchase.transactionType }?.description ?: "",
        purchase.transactionSum.toLong(), 0L, 0L, 0L, purchase.transactionSum.toLong(), 0L,
        emptyList(), "", ""))

    /**
     * The purchase is set on the dialog before show, and the dialog is added under the tag
     * "payment_details".
     */
    fun openPaymentDetails(payment: ItekoPurchaseOLD) {
        val dialog = MoskvPaymentDetailsDialogFragment()
        dialog.itekoPurchase = payment
        dialog.show(requireFragmentManager(), "payment_details")
    }
}
