/*
 * Supplies an AlertBuilder setup whose "Да" button cancels the recurring payment for orderId
 * through the fragment. It shows the fragment's loading dialog, runs the request, then in order
 * toasts success, hides the dialog and reloads the fragment's data.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.error
import splitties.toast.toast

/**
 * Dialog setup for turning off the recurring payment orderId of this fragment's account.
 */
internal class CancelRecurrentPaymentBuilder(
    private val fragment: PaymentFragment,
    private val orderId: Long,
) : (AlertBuilder<DialogInterface>) -> Unit {
    override operator fun invoke(builder: AlertBuilder<DialogInterface>) = builder.run {
        positiveButton("Да") {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    fragment.loadingDialog.show()

                    // Only the cancel request runs on Dispatchers.IO; the toasts and dialog calls
                    // around it stay on the main dispatcher.
                    withContext(Dispatchers.IO) {
                        fragment.cancelRecurrentPaymentRequest(orderId)
                    }

                    fragment.toast("Автоплатёж отключен.")
                    fragment.loadingDialog.cancel()
                    fragment.updateData()
                } catch (e: Exception) {
                    // Cancelling here as well keeps the loading dialog from staying open when the
                    // request or updateData throws.
                    fragment.loadingDialog.cancel()
                    FirebaseCrashlytics.getInstance().log(e.toString())
                    fragment.log.error(e.message)
                    fragment.toast(
                        "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."
                    )
                }
            }
        }
        // An empty handler, so "Нет" makes no request.
        negativeButton("Нет") { }
    }
}
