/*
 * Holds a total balance and two reserve amounts as Long values.
 */
package ru.obbevan.geoplaner.net.entity

data class ItekoBalanceInfo(
        val totalBalance: Long,
        val fallbackReserve: Long,
        val preordersReserve: Long
)
