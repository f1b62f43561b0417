/*
 * Pairs the integer codes 0 to 2 with Russian display descriptions.
 */
package ru.obbevan.geoplaner.net.entity

enum class ItekoPaymentType(val code: Int, val description: String) {
    ALL(0, "все"),
    REPLENISHMENT(1, "Пополнение"),
    WITHDRAWAL(2, "Списание")
}
