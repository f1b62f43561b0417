// Plain stand-in for the Yandex AppMetrica SDK's config (com.yandex.metrica): see YandexMetrica.kt.
package com.yandex.metrica

class YandexMetricaConfig private constructor() {

    class Builder internal constructor() {
        fun build() = YandexMetricaConfig()
    }

    /**
     * The key is not checked here.
     */
    companion object {
        fun newConfigBuilder(apiKey: String) = Builder()
    }
}
