// Small replacement for Calligraphy's interceptor (io.github.inflationx.calligraphy3), which is not
// served on the registry here: a viewpump Interceptor that gives every inflated TextView the
// configured default font from the app's assets.
package io.github.inflationx.calligraphy3

import android.content.res.AssetManager
import android.graphics.Typeface
import android.util.Log
import android.widget.TextView
import io.github.inflationx.viewpump.InflateResult
import io.github.inflationx.viewpump.Interceptor

class CalligraphyInterceptor(private val config: CalligraphyConfig) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): InflateResult {
        val result = chain.proceed(chain.request())
        val view = result.view
        val path = config.fontPath
        // Every TextView gets the default font; unlike Calligraphy, font attributes on the view or
        // its style are not read.
        if (view is TextView && path != null) {
            load(view.context.assets, path)?.let { view.typeface = it }
        }
        return result
    }

    private companion object {
        const val TAG = "Calligraphy"

        /** Each path is read once; a path that can't be read is remembered as null. */
        val cache = HashMap<String, Typeface?>()

        fun load(assets: AssetManager, path: String): Typeface? = synchronized(cache) {
            if (path !in cache) {
                cache[path] = try {
                    Typeface.createFromAsset(assets, path)
                } catch (e: RuntimeException) {
                    Log.w(TAG, "Can't create a typeface from asset $path", e)
                    null
                }
            }
            cache[path]
        }
    }
}
