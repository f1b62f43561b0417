// Plain stand-in for the Yandex AppMetrica SDK's profile attributes (com.yandex.metrica.profile):
// see com/yandex/metrica/YandexMetrica.kt.
package com.yandex.metrica.profile

object Attribute {
    fun customString(key: String) = StringAttribute(key)
}

class StringAttribute internal constructor(private val key: String) {
    fun withValue(value: String) = UserProfileUpdate(key, value)
}
