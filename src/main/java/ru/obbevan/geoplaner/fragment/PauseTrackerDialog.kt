/*
 * Builds the body of a confirm dialog for pausing one tracker. On OK, a spinner replaces the
 * balance details, the pause request runs on IO, and the profile is reloaded through the host
 * MapActivity before showBalanceDetails is called. Cancel does nothing. Any exception, including a
 * missing view, restores the details layout, logs the error and shows a toast.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import splitties.toast.toast

class PauseTrackerDialog(private val fragment: PaymentFragment, private val trackerId: Long) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {
        alertBuilder.positiveButton("Ок") {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // The spinner stands in for the details while the request and profile reload
                    // run.
                    fragment.view!!.findViewById<ProgressBar>(R.id.payment_balance_details_loading).visibility = View.VISIBLE
                    fragment.view!!.findViewById<RelativeLayout>(R.id.payment_balance_details_layout).visibility = View.GONE

                    withContext(Dispatchers.IO) {
                        fragment.apiClient.pauseTracker(fragment.userContext.sessionId, trackerId)
                    }

                    // The cast expects the host activity to be a MapActivity; otherwise the
                    // exception is handled by the catch branch.
                    fragment.userContext.userProfile = (fragment.activity as MapActivity).getUserProfile()
                    fragment.toast("Обслуживание приостановлено")
                    // Called after the profile assignment, so the details are drawn from the
                    // reloaded profile.
                    fragment.showBalanceDetails()
                } catch (e: Exception) {
                    // The details come back in place of the spinner.
                    fragment.view?.findViewById<ProgressBar>(R.id.payment_balance_details_loading)?.visibility = View.GONE
                    fragment.view?.findViewById<RelativeLayout>(R.id.payment_balance_details_layout)?.visibility = View.VISIBLE
                    FirebaseCrashlytics.getInstance().log(e.toString())
                    fragment.log.error(e.message)
                    fragment.toast(
                        "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."
                    )
                }
            }
        }
        alertBuilder.negativeButton("Отмена") {}
    }
}
