/*
 * Drives the payment screen by fetching the user's pay info from apiClient on the IO dispatcher
 * and filling the charge date, per-tracker charges, total and recurrent-payment list on the main
 * thread, swapping each spinner for its content once data arrives. The top-up dialog, the pause
 * and cancel dialogs and the list adapters are handed this fragment, so they can call its public
 * methods. Every request carries userContext.sessionId, taken from the application object like
 * apiClient. View lookups mostly go through requireView, so a reply that lands after the view is
 * gone throws into the catch blocks.
 */
package ru.obbevan.geoplaner.fragment

import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.PaymentDetailsTrackers
import ru.obbevan.geoplaner.adapter.PaymentRecurrentDetailsItemAdapter
import ru.obbevan.geoplaner.utils.Utils

import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions

import splitties.toast.toast

class PaymentFragment : Fragment() {
    /**
     * Anko logger for this class; the catch blocks send each error here and to Crashlytics.
     */
    val log = AnkoLogger<PaymentFragment>()

    /**
     * Both clients are taken lazily from the application object, so the first access must come
     * while the fragment is attached, because requireActivity throws before attach and after
     * detach.
     */
    val apiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val userContext by lazy { (requireActivity().application as Geoplaner).userContext }
    /**
     * Built from the activity only on first access, and Anko's helper shows the dialog as it
     * creates it, so reading this property is enough to display it.
     */
    val loadingDialog by lazy {
        requireActivity().indeterminateProgressDialog(
            "Пожалуйста, подождите",
            "Загрузка"
        )
    }

    // Acquiring terminal settings (system properties, as ApiClient's base URLs); no value is kept
    // in the app.
    val TERMINAL_KEY: String = System.getProperty("geoplaner.tinkoff.terminal.key", "")
    val TERMINAL_PASSWORD: String = System.getProperty("geoplaner.tinkoff.terminal.password", "")
    val TERMINAL_PUBKEY: String = System.getProperty("geoplaner.tinkoff.terminal.pubkey", "")
    // MapActivity.onActivityResult hands the card screen's answer back under this code.
    val REQUEST_CODE_PAYMENT = 1001

    // The sum (rubles) and options of the payment in progress, read when its result arrives.
    var globalAmount: Long? = null
    var globalPaymentOptions: PaymentOptions? = null

    // Reloads the balance on the "balanceUpdated" broadcast of a top-up push.
    private val balanceReceiver = BalanceUpdatedReceiver(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_payment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.payment_topup).setOnClickListener {
            // Setting fragment before show gives the dialog this instance to call, and each click
            // builds a new dialog under the tag "topup".
            PaymentTopUpDialogFragment().apply { fragment = this@PaymentFragment }.show(parentFragmentManager, "topup")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This registration is matched by the unregistration in onDestroyView, so the receiver is
        // only attached while a view exists for the reload to fill.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(balanceReceiver, IntentFilter("balanceUpdated"))
        // GlobalScope is not tied to this fragment's lifecycle, so work launched here can outlive
        // the view.
        GlobalScope.launch(Dispatchers.Main) { OnActivityCreatedBlock(this@PaymentFragment).execute() }
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(balanceReceiver)
        super.onDestroyView()
    }

    // Reloads the balance details and the operation history.
    fun updateData() {
        showBalanceDetails()
        // showBalanceDetails starts its own coroutine and returns at once, so the two reloads run
        // side by side and can finish in either order.
        GlobalScope.launch(Dispatchers.Main) { getPaymentHistory() }
    }

    fun pauseTracker(trackerId: Long) {
        requireContext().alert(PauseTrackerDialog(this, trackerId)).show()
    }

    fun cancelRecurrentPayment(orderId: Long) {
        requireContext().alert(CancelRecurrentPaymentBuilder(this, orderId)).show()
    }

    // Blocking: callers run it off the main thread.
    fun cancelRecurrentPaymentRequest(orderId: Long) {
        // Sends only the session and order ids and does not reload anything, so a caller that
        // needs the lists to change must refresh them afterwards.
        apiClient.discardPayment(userContext.sessionId, orderId)
    }

    /**
     * Null when the profile has no tracker with this id, and then no icon is generated.
     */
    fun getTrackerIcon(trackerId: Long): Drawable? =
        userContext.userProfile.getTracker(trackerId)?.let { Utils.generateTrackerIcon(requireContext(), it) }

    // Asks for confirmation, then resumes the tracker and reloads the balance details.
    fun resumeTracker(trackerId: Long) {
        // Nothing is sent unless the positive button is pressed, and the negative one only closes
        // the dialog.
        requireContext().alert {
            positiveButton("Ок") {
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        // Showing the spinner in place of the details before the request keeps the
                        // section in a loading state through both the request and the reload that
                        // follows.
                        requireView().findViewById<ProgressBar>(R.id.payment_balance_details_loading).also {
                            it.visibility = View.VISIBLE
                        }
                        requireView().findViewById<RelativeLayout>(R.id.payment_balance_details_layout).also {
                            it.visibility = View.GONE
                        }
                        // The network call runs on the IO dispatcher, and the coroutine resumes on
                        // Main for the toast and the reload.
                        withContext(Dispatchers.IO) {
                            apiClient.depauseTracker(userContext.sessionId, trackerId)
                        }
                        toast("Обслуживание возобновлено")
                        // Reloading here is what hides the spinner again, so the tracker list and
                        // totals reflect the resumed state; if the request throws, this reload is
                        // skipped and the catch shows the details as they were.
                        showBalanceDetails()
                    }
                    catch (e: Exception) {
                        // These use view? rather than requireView because the failure may arrive
                        // after the view is destroyed; with no view both lines do nothing and only
                        // logging and the toast run.
                        view?.findViewById<ProgressBar>(R.id.payment_balance_details_loading)?.visibility = View.GONE
                        view?.findViewById<RelativeLayout>(R.id.payment_balance_details_layout)?.visibility = View.VISIBLE
                        FirebaseCrashlytics.getInstance().log(e.toString())
                        log.error(e.message)
                        toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
                    }
                }
            }
            negativeButton("Отмена") {}
        }.show()
    }

    /**
     * Loads the pay info once and rebuilds the overview, both lists and the total from that single
     * response, returning to the caller right away because the work runs in its own coroutine.
     */
    fun showBalanceDetails() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val balanceInfo = withContext(Dispatchers.IO) {
                    apiClient.userPayInfo(userContext.sessionId, userContext.userProfile.userId)
                }
                requireView().findViewById<TextView>(R.id.payment_balance_details_overview).also {
                    // The charge date is formatted as two-digit day, month and year, followed by
                    // the label for the amount due.
                    it.text = "${DateFormat.format("dd.MM.yy", balanceInfo.dateOfCharge)} к списанию: "
                }
                requireView().findViewById<RecyclerView>(R.id.payment_balance_details_trackers).apply {
                    addItemDecoration(DividerItemDecoration(requireActivity(), R.drawable.recycler_items_divider))
                    // A new adapter replaces the previous one on each call, so the list shows only
                    // this response's trackers.
                    adapter = PaymentDetailsTrackers(balanceInfo.trackersPayInfoDTOS, this@PaymentFragment)
                }
                requireView().findViewById<TextView>(R.id.payment_details_total).also {
                    // telematicSumm is printed as it comes with the ruble sign appended, so 350
                    // shows as 350₽.
                    it.text = "${balanceInfo.telematicSumm}₽"
                }
                // With no recurrent payments, only the empty message is shown and the list layout
                // is hidden (it still shows the last one after that one is cancelled).
                if (balanceInfo.recurrentPaymentsDTOS.isEmpty()) {
                    requireView().findViewById<RelativeLayout>(R.id.payment_recurrent_payments_details_layout).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.payment_recurrent_details_empty).also {
                        it.visibility = View.VISIBLE
                    }
                    requireView().findViewById<ProgressBar>(R.id.payment_recurrent_payments_details_loading).also {
                        it.visibility = View.GONE
                    }
                }
                else {
                    // The recurrent list, like the tracker list, gets a new adapter built from
                    // this response on each call.
                    requireView().findViewById<RecyclerView>(R.id.payment_recurrent_details_list).apply {
                        addItemDecoration(DividerItemDecoration(requireActivity(), R.drawable.recycler_items_divider))
                        adapter = PaymentRecurrentDetailsItemAdapter(balanceInfo.recurrentPaymentsDTOS, this@PaymentFragment)
                    }
                    requireView().findViewById<RelativeLayout>(R.id.payment_recurrent_payments_details_layout).also {
                        it.visibility = View.VISIBLE
                    }
                    requireView().findViewById<TextView>(R.id.payment_recurrent_details_empty).also {
                        it.visibility = View.GONE
                    }
                    requireView().findViewById<ProgressBar>(R.id.payment_recurrent_payments_details_loading).also {
                        it.visibility = View.GONE
                    }
                }
                // The balance spinner is hidden only after every field and list above is filled;
                // if any step throws first, the spinner stays and the catch hides the whole
                // details container instead.
                requireView().findViewById<ProgressBar>(R.id.payment_balance_details_loading).also {
                    it.visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.payment_balance_details_layout).also {
                    it.visibility = View.VISIBLE
                }
            }
            catch (e: Exception) {
                // A screen left meanwhile has nothing to hide or report.
                view ?: return@launch
                // On failure the entire details container is hidden, not just its spinner.
                requireView().findViewById<FrameLayout>(R.id.payment_balance_details).also {
                    it.visibility = View.GONE
                }
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            }
        }
    }
}
