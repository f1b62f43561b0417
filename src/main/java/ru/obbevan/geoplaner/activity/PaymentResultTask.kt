/*
 * Handles a payment result by first reporting the payment to the server, when the payment fragment
 * has an order, and then reloading the profile and refreshing that fragment. Both server calls run
 * on the IO dispatcher, in that order.
 */
package ru.obbevan.geoplaner.activity

import android.content.Intent
import android.util.Log

import androidx.fragment.app.Fragment

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.obbevan.geoplaner.fragment.PaymentFragment
import ru.obbevan.geoplaner.net.entity.PaymentsDTO

suspend fun paymentResultTask(activity: MapActivity, data: Intent?, fragment: Fragment?) {
    Log.e("!!!", "KEYSET")
    // Logs every extra key; a null intent or null extras gives an empty loop.
    for (key in data?.extras?.keySet() ?: listOf<String>()){
        Log.e("!!!", key)
    }
    val paymentId = data?.extras?.get("extra_payment_id") as Long
    val rebillId = data?.extras?.get("extra_rebill_id") as String?

    val fragmentPayment = fragment as PaymentFragment
    // Without an order nothing is reported, but the profile is still reloaded below.
    val order = fragmentPayment.globalPaymentOptions?.order
    if (order != null) {
        val paymentDTO = PaymentsDTO()
        paymentDTO.userId = activity.userContext.userProfile.userId
        // A null globalAmount reports an amount of zero.
        paymentDTO.amount = BigDecimal(fragmentPayment.globalAmount?.toLong() ?: 0L)
        paymentDTO.reccurent = order.recurrentPayment
        paymentDTO.id = order.orderId.toLong()
        paymentDTO.paymentId = paymentId
        paymentDTO.success = true
        paymentDTO.rebillId = rebillId?.toLong()
        paymentDTO.terminalKey = fragmentPayment.TERMINAL_KEY
        withContext(Dispatchers.IO) {
            activity.apiClient.updatePayment(activity.userContext.sessionId, paymentDTO)
        }
    }
    // Read after the payment is reported, so the profile carries the balance it made.
    activity.userContext.userProfile =
        withContext(Dispatchers.IO) { activity.apiClient.getProfile(activity.userContext.sessionId) }
    // Called last, so the fragment reads the newly stored profile.
    fragmentPayment.updateData()
}
