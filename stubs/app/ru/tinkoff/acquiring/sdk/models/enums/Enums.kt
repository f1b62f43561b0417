// Stand-in for the Tinkoff acquiring SDK's receipt enums (ru.tinkoff.acquiring:core): the values
// the app names.
package ru.tinkoff.acquiring.sdk.models.enums

/**
 * The SDK also has VAT rates.
 */
enum class Tax { NONE }

enum class Taxation { USN_INCOME_OUTCOME }

enum class CheckType { NO }
