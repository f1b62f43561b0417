package ru.obbevan.geoplaner.fragment

import android.text.format.DateFormat
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.error

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.PaymentDetailsTrackers
import ru.obbevan.geoplaner.adapter.PaymentRecurrentDetailsItemAdapter

import splitties.toast.toast

class PaymentFragment : Fragment() {

    // Asks for confirmation, then resumes the tracker and reloads the balance details.
    fun resumeTracker(trackerId: Long) {
        requireContext().alert {
            positiveButton("Ок") {
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        // The details layout is hidden and the spinner shown before the request,
                        // so the old balance is never visible while it is being replaced.
                        requireView().findViewById<ProgressBar>(R.id.payment_balance_details_loading).also {
                            it.visibility = View.VISIBLE
                        }
                        requireView().findViewById<RelativeLayout>(R.id.payment_balance_details_layout).also {
                            it.visibility = View.GONE
                        }
                        // The server call runs on the IO dispatcher so the main thread is not
                        // blocked; the surrounding coroutine stays on Main so the view updates
                        // before and after it run on the UI thread.
                        withContext(Dispatchers.IO) {
                            apiClient.resumeTracker(userContext.sessionId, trackerId)
                        }
                        toast("Обслуживание возобновлено")
                        // Reloading here is what hides the spinner again, so the tracker list and
                        // totals reflect the resumed state; if the request throws, this reload is
                        // skipped.
                        showBalanceDetails()
                    }
                    catch (e: Exception) {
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
     * Loads the user's pay info off the main thread, then fills the charge date, per-tracker rows,
     * total and recurrent payments.
     */
    fun showBalanceDetails() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val balanceInfo = withContext(Dispatchers.IO) {
                    apiClient.userPayInfo(userContext.sessionId, userContext.userProfile.userId)
                }
                requireView().findViewById<TextView>(R.id.payment_balance_details_overview).also {
                    // The charge date is shown as day.month.two-digit year, for example 05.03.24.
                    it.text = "${DateFormat.format("dd.MM.yy", balanceInfo.dateOfCharge)} к списанию: "
                }
                requireView().findViewById<RecyclerView>(R.id.payment_balance_details_trackers).apply {
                    // Each call adds another decoration to the same RecyclerView, so repeated
                    // reloads stack dividers on it.
                    addItemDecoration(DividerItemDecoration(requireActivity(), R.drawable.recycler_items_divider))
                    adapter = PaymentDetailsTrackers(balanceInfo.trackersPayInfoDTOS, this@PaymentFragment)
                }
                requireView().findViewById<TextView>(R.id.payment_details_total).also {
                    it.text = "${balanceInfo.telematicSumm}₽"
                }
                // With no recurrent payments, only the empty message is shown and the list layout
                // keeps its current visibility.
                if (balanceInfo.recurrentPaymentsDTOS.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.payment_recurrent_details_empty).also {
                        it.visibility = View.VISIBLE
                    }
                    requireView().findViewById<ProgressBar>(R.id.payment_recurrent_payments_details_loading).also {
                        it.visibility = View.GONE
                    }
                }
                else {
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
                // The spinner is hidden and the layout shown only after every field above is
                // filled, so partial data never appears.
                requireView().findViewById<ProgressBar>(R.id.payment_balance_details_loading).also {
                    it.visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.payment_balance_details_layout).also {
                    it.visibility = View.VISIBLE
                }
            }
            catch (e: Exception) {
                // On any failure the whole balance block is hidden rather than left showing stale
                // values or a spinner.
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
