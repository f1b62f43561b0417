// Small replacement for Splitties' toasts (splitties.toast, splitties-toast), which is not served
// on the registry here: only the forms the app calls. Besides Splitties' `Context.createToast(text,
// duration)`, the app also calls `createToast(context, text, duration)` and
// `text.createToast(context)`, so those forms are here too.
package splitties.toast

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import splitties.init.appCtx

fun Context.createToast(text: CharSequence, duration: Int): Toast = Toast.makeText(this, text, duration)

// Same JVM signature as the extension above, hence another JVM name.
@JvmName("createToastIn")
fun createToast(context: Context, text: CharSequence, duration: Int): Toast = context.createToast(text, duration)

/** A short toast of this text. */
fun CharSequence.createToast(context: Context): Toast = context.createToast(this, Toast.LENGTH_SHORT)

fun Context.toast(msg: CharSequence) = createToast(msg, Toast.LENGTH_SHORT).show()

fun Context.longToast(msg: CharSequence) = createToast(msg, Toast.LENGTH_LONG).show()

/** Falls back to the application Context once the fragment is detached. */
fun Fragment.toast(msg: CharSequence) = (context ?: appCtx).toast(msg)
