// Stand-in for the Tinkoff acquiring SDK's screen localization (ru.tinkoff.acquiring:ui): the
// language source the app chooses.
package ru.tinkoff.acquiring.sdk.localization

/**
 * The SDK also has EN.
 */
enum class Language { RU }

class AsdkSource(val language: Language)
