/*
 * Pairs integer event codes with Russian display descriptions. The codes are not contiguous.
 */
package ru.obbevan.geoplaner.net.entity

enum class ItekoEventType(val code: Int, val description: String) {
    ENTER(0, "Вход"),
    EXIT(1, "Выход"),
    ENTER_DENIED(5, "Проход запрещён"),
    TOURNIQUET(112, "Турникет открыл охранник")
}
