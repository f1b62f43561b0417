// Stand-in for the Tinkoff acquiring SDK (ru.tinkoff.acquiring:ui), the card payment service:
// only the members the app calls. No billing service is rebuilt: the terminal values are taken
// and ignored, and the payment screen opened here never takes a card and never pays (see
// PaymentStandInActivity).
package ru.tinkoff.acquiring.sdk

import android.app.Activity
import android.content.Intent
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions

@Suppress("UNUSED_PARAMETER")
class TinkoffAcquiring(terminalKey: String, password: String, publicKey: String) {
    /**
     * Starts the payment screen for [options]; [activity] gets its answer in onActivityResult
     * under [requestCode].
     */
    fun openPaymentScreen(activity: Activity, options: PaymentOptions, requestCode: Int) {
        // Ignores options, while the SDK's screen is built from them.
        activity.startActivityForResult(Intent(activity, PaymentStandInActivity::class.java), requestCode)
    }
}
