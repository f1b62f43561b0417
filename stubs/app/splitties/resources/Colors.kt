// Small replacement for Splitties' colour lookup (splitties.resources, splitties-resources), which
// is not served on the registry here: only color(Int) on the receivers the app calls it on.
package splitties.resources

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat

fun Context.color(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun View.color(colorRes: Int): Int = context.color(colorRes)
