// Stand-in for the Tinkoff acquiring SDK's payment screen (ru.tinkoff.acquiring:ui): there is no
// card form and no billing behind it, so it closes at once and answers "not paid"
// (RESULT_CANCELED, without the extras extra_payment_id / extra_rebill_id of a paid answer).
package ru.tinkoff.acquiring.sdk

import android.app.Activity
import android.os.Bundle

class PaymentStandInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
