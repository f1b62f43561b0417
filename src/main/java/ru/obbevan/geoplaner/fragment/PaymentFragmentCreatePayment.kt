/*
 * Starts a card payment for the current user. It registers the order with the backend on the IO
 * dispatcher, then opens the acquiring SDK's payment screen for the returned order id. A loading
 * dialog covers the network step. The amount and options are kept on the fragment before the
 * screen opens. Any failure closes the dialog, is logged and ends in an error toast.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.tinkoff.acquiring.sdk.TinkoffAcquiring
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions
import ru.obbevan.geoplaner.net.entity.PaymentsDTO
import splitties.init.appCtx
import splitties.toast.createToast

suspend fun PaymentFragment.createPayment(amount: Long, recurrent: Boolean) {
    try {
        loadingDialog.show()
        val paymentsDTO = PaymentsDTO().apply {
            userId = userContext.userProfile.userId
            this.amount = BigDecimal(amount)
            this.reccurent = recurrent
        }
        // Runs off the main thread and returns the order id that links the SDK payment to the
        // backend record.
        val orderId = withContext(Dispatchers.IO, CreatePaymentRequest(this, paymentsDTO))

        loadingDialog.dismiss()

        // Kept on the fragment so both outlive this call, which ends as soon as the screen is
        // opened.
        globalAmount = amount
        val paymentOptions = PaymentOptions()
            .setOptions(
                PaymentOptionsSetup(this, orderId, amount, recurrent)
            )
        globalPaymentOptions = paymentOptions

        val tinkoffAcquiring = TinkoffAcquiring(
            TERMINAL_KEY,
            TERMINAL_PASSWORD,
            TERMINAL_PUBKEY
        )

        // If the fragment is detached, no screen opens and the call just ends.
        activity?.let { context ->
            tinkoffAcquiring.openPaymentScreen(
                context,
                paymentOptions,
                REQUEST_CODE_PAYMENT
            )
        }
    } catch (e: Exception) {
        // Dismissed here too, because the failure may come before the dismissal above.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)

        createToast(
            context ?: appCtx,
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
