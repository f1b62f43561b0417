// Small replacement for Calligraphy's config (io.github.inflationx.calligraphy3), which is not
// served on the registry here (its viewpump base is, and is used as it is): only the default font
// path the app sets.
package io.github.inflationx.calligraphy3

class CalligraphyConfig private constructor(val fontPath: String?) {

    class Builder {
        private var fontPath: String? = null

        /** An asset path, such as "Roboto-Regular.ttf". */
        fun setDefaultFontPath(defaultFontAssetPath: String): Builder {
            fontPath = defaultFontAssetPath
            return this
        }

        fun build() = CalligraphyConfig(fontPath)
    }
}
