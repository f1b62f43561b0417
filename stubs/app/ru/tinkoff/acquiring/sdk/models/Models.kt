// Stand-in for the Tinkoff acquiring SDK's receipt models (ru.tinkoff.acquiring:core): a receipt
// with its lines, and the theme choice, as far as the app builds them.
package ru.tinkoff.acquiring.sdk.models

import ru.tinkoff.acquiring.sdk.models.enums.Tax
import ru.tinkoff.acquiring.sdk.models.enums.Taxation

/** A receipt line; [price] and [amount] in kopecks. */
class Item(
    val name: String?,
    val price: Long? = null,
    val quantity: Double? = null,
    val amount: Long? = null,
    val tax: Tax? = null
)

class Receipt(
    val items: ArrayList<Item>,
    val email: String?,
    val taxation: Taxation
)

/**
 * The SDK also has ENABLED and DISABLED.
 */
enum class DarkThemeMode { AUTO }
