// Stand-in for the Tinkoff acquiring SDK's Money (ru.tinkoff.acquiring:core): a sum held in
// kopecks, made from whole rubles.
package ru.tinkoff.acquiring.sdk.utils

class Money(val coins: Long = 0L) {
    companion object {
        fun ofRubles(rubles: Long): Money = Money(rubles * 100)
    }
}
