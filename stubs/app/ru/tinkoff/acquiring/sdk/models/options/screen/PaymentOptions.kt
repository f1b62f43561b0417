// Stand-in for the Tinkoff acquiring SDK's payment screen options (ru.tinkoff.acquiring:ui):
// only the members the app calls. Each block fills its part in place.
package ru.tinkoff.acquiring.sdk.models.options.screen

import ru.tinkoff.acquiring.sdk.models.options.CustomerOptions
import ru.tinkoff.acquiring.sdk.models.options.FeaturesOptions
import ru.tinkoff.acquiring.sdk.models.options.OrderOptions

class PaymentOptions {
    val order = OrderOptions()
    val customer = CustomerOptions()
    val features = FeaturesOptions()

    fun setOptions(block: PaymentOptions.() -> Unit): PaymentOptions = apply(block)

    fun orderOptions(block: OrderOptions.() -> Unit) {
        order.block()
    }

    fun customerOptions(block: CustomerOptions.() -> Unit) {
        customer.block()
    }

    fun featuresOptions(block: FeaturesOptions.() -> Unit) {
        features.block()
    }
}
