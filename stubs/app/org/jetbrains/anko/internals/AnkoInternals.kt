// Small replacement for Anko's AnkoInternals (org.jetbrains.anko.internals, anko-commons), which is
// not served on Maven Central: only createIntent, which the app calls directly and intentFor uses.
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent

object AnkoInternals {

    /** An explicit intent for [clazz], with each pair put as an extra of its value's type. */
    fun createIntent(ctx: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        for ((key, value) in params) {
            // Anko also takes null and numbers, which throw here.
            when (value) {
                is CharSequence -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value?.javaClass?.name}")
            }
        }
        return intent
    }
}
