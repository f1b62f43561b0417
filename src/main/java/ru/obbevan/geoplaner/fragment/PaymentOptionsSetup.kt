/*
 * Fills the acquiring SDK's PaymentOptions for topping up the current user's account. It sets
 * order data with a one-item receipt, customer data and SDK feature flags. The caller's orderId,
 * amount and recurrent flag go into the order block, while the title, email and user id are read
 * from fragment.userContext.userProfile.
 */
package ru.obbevan.geoplaner.fragment

import ru.tinkoff.acquiring.sdk.localization.AsdkSource
import ru.tinkoff.acquiring.sdk.localization.Language
import ru.tinkoff.acquiring.sdk.models.DarkThemeMode
import ru.tinkoff.acquiring.sdk.models.Item
import ru.tinkoff.acquiring.sdk.models.Receipt
import ru.tinkoff.acquiring.sdk.models.enums.CheckType
import ru.tinkoff.acquiring.sdk.models.enums.Tax
import ru.tinkoff.acquiring.sdk.models.enums.Taxation
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions
import ru.tinkoff.acquiring.sdk.utils.Money

internal class PaymentOptionsSetup(
    private val fragment: PaymentFragment,
    private val orderId: Long,
    private val amount: Long,
    private val recurrent: Boolean,
) : (PaymentOptions) -> Unit {

    override operator fun invoke(options: PaymentOptions) = options.run {

        orderOptions {
            // The SDK takes the order id as a string. The this@PaymentOptionsSetup label is needed
            // because the orderOptions block has its own orderId and amount.
            this.orderId = this@PaymentOptionsSetup.orderId.toString()
            // The amount is whole rubles. For 500, the order amount is Money.ofRubles(500), and
            // the receipt item below gets a price and amount of 500 * 100 = 50000 kopecks.
            this.amount = Money.ofRubles(this@PaymentOptionsSetup.amount)
            title = "Пополнение лицевого счета №${fragment.userContext.userProfile.userId}"
            description = "Оплата услуг Geoplaner"

            // The recurrent flag passes straight through from the constructor.
            recurrentPayment = this@PaymentOptionsSetup.recurrent
            val paymentName = "Пополнение лицевого счета №${fragment.userContext.userProfile.userId}"
            // Item prices are in kopecks
            receipt = Receipt(
                arrayListOf(
                    Item(
                        paymentName,
                        price = this@PaymentOptionsSetup.amount * 100,
                        quantity = 1.0,
                        amount = this@PaymentOptionsSetup.amount * 100,
                        tax = Tax.NONE
                    )
                ),
                fragment.userContext.userProfile.email,
                taxation = Taxation.USN_INCOME_OUTCOME
            )
        }

        customerOptions {
            // The user id also serves as the customer key, converted to a string as the SDK
            // expects.
            customerKey = fragment.userContext.userProfile.userId.toString()
            email = fragment.userContext.userProfile.email
            checkType = CheckType.NO.toString()
        }

        // These are fixed SDK behaviour settings, not derived from the user.
        featuresOptions {
            useSecureKeyboard = true
            localizationSource = AsdkSource(Language.RU)
            handleCardListErrorInSdk = true
            darkThemeMode = DarkThemeMode.AUTO
        }
    }
}
