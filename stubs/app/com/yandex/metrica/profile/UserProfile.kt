// Plain stand-in for the Yandex AppMetrica SDK's user profile (com.yandex.metrica.profile): see
// com/yandex/metrica/YandexMetrica.kt. A profile is the list of attribute updates applied to it.
package com.yandex.metrica.profile

class UserProfile private constructor(val updates: List<UserProfileUpdate>) {

    class Builder internal constructor() {
        private val updates = mutableListOf<UserProfileUpdate>()

        fun apply(update: UserProfileUpdate): Builder {
            updates += update
            return this
        }

        fun build() = UserProfile(updates.toList())
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/** One attribute set to one value. */
data class UserProfileUpdate(val key: String, val value: String)
