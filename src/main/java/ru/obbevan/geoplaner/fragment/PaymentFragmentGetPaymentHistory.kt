/*
 * Loads the current user's payment history and shows it in the fragment's list. Two backend calls
 * run one after the other on the IO dispatcher. The list then gets a divider and a new adapter
 * with entries ordered newest first, and the loading spinner is swapped for the list. Any
 * exception, including an unparsable date or a missing view, is logged and shown as a toast.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.PaymentHistoryAdapter
import splitties.init.appCtx
import splitties.toast.createToast

suspend fun PaymentFragment.getPaymentHistory() {
    try {
        withContext(Dispatchers.IO) {
            // Its result is unused, but it runs first, and if it throws, the history is never
            // fetched.
            apiClient.checkTinkoffPaymentInitService(
                userContext.sessionId,
                userContext.userProfile.userId
            )
        }

        val paymentsArray = withContext(Dispatchers.IO) {
            apiClient.getHistoryByUserId(
                userContext.sessionId,
                userContext.userProfile.userId
            )
        }

        requireView()
            .findViewById<RecyclerView>(R.id.payment_user_history)
            .addItemDecoration(
                DividerItemDecoration(
                    requireActivity(),
                    R.drawable.recycler_items_divider
                )
            )
        // Newest operations first
        requireView()
            .findViewById<RecyclerView>(R.id.payment_user_history)
            .swapAdapter(
                PaymentHistoryAdapter(
                    paymentsArray
                        .sortedBy {
                            // A formatter is built for every sort key. An operationDate that does
                            // not match this pattern throws, which sends control to the catch
                            // block before any adapter is set.
                            val format = SimpleDateFormat(
                                "dd/MM/yyyy hh:mm"
                            )
                            return@sortedBy format.parse(it.operationDate)
                        }
                        .toTypedArray()
                        .reversedArray(),
                    userContext.userProfile.timeZone
                ),
                true
            )

        // Reached only after the adapter is in place, so on any failure the spinner stays visible
        // and the list stays hidden.
        requireView()
            .findViewById<ProgressBar>(R.id.payment_history_loading)
            .visibility = View.GONE

        requireView()
            .findViewById<RecyclerView>(R.id.payment_user_history)
            .visibility = View.VISIBLE

    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)

        createToast(
            context ?: appCtx,
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
