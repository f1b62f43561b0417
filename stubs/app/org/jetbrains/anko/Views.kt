// Small replacement for Anko's view DSL and view helpers (org.jetbrains.anko, anko-sdk and
// anko-commons), which is not served on Maven Central: only the views and helpers the app calls.
// Each DSL function creates its view, runs the block on it, then adds it to the ViewManager it is
// called on (a ViewGroup, or the root holder of an alert's customView).
@file:Suppress("ClassName")

package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

const val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

/** Sets the same padding on all four sides. */
var View.padding: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = noGetter()
    set(value) = setPadding(value, value, value, value)

var TextView.textColor: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = noGetter()
    set(value) = setTextColor(value)

inline fun <reified T : View> View.find(id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id")

val Context.inputMethodManager: InputMethodManager
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/** The LinearLayout the DSL builds: children created in it can take LinearLayout params. */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: LinearLayout.LayoutParams.() -> Unit = {}
    ): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout = add(_LinearLayout(ctx), init)

fun ViewManager.scrollView(init: ScrollView.() -> Unit): ScrollView = add(ScrollView(ctx), init)

fun ViewManager.textView(init: TextView.() -> Unit): TextView = add(TextView(ctx), init)

fun ViewManager.editText(init: EditText.() -> Unit): EditText = add(EditText(ctx), init)

private fun <T : View> ViewManager.add(view: T, init: T.() -> Unit): T {
    view.init()
    when (this) {
        is ViewGroup -> addView(view)
        else -> addView(view, null)
    }
    return view
}

private val ViewManager.ctx: Context
    get() = when (this) {
        is ViewGroup -> context
        is RootViewManager -> ctx
        else -> throw IllegalStateException("Can't get a Context from $this")
    }
