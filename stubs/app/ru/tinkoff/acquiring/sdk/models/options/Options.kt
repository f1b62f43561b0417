// Stand-in for the Tinkoff acquiring SDK's option groups (ru.tinkoff.acquiring:ui): the order,
// customer and feature settings of a payment, as far as the app sets or reads them.
package ru.tinkoff.acquiring.sdk.models.options

import ru.tinkoff.acquiring.sdk.localization.AsdkSource
import ru.tinkoff.acquiring.sdk.localization.Language
import ru.tinkoff.acquiring.sdk.models.DarkThemeMode
import ru.tinkoff.acquiring.sdk.models.Receipt
import ru.tinkoff.acquiring.sdk.utils.Money

class OrderOptions {
    var orderId: String = ""
    var amount: Money = Money()
    var title: String? = null
    var description: String? = null
    var recurrentPayment: Boolean = false
    var receipt: Receipt? = null
}

class CustomerOptions {
    var customerKey: String? = null
    var email: String? = null
    var checkType: String = "NO"
}

class FeaturesOptions {
    var useSecureKeyboard: Boolean = false
    var localizationSource: AsdkSource = AsdkSource(Language.RU)
    var handleCardListErrorInSdk: Boolean = false
    var darkThemeMode: DarkThemeMode = DarkThemeMode.AUTO
}
