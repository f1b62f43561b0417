// Small replacement for Anko's dialogs (org.jetbrains.anko, anko-commons), which is not served on
// Maven Central: alert builders, selector and the indeterminate progress dialog, as far as the app
// calls them, built on android.app.AlertDialog and android.app.ProgressDialog.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/**
 * Collects what the app sets on a dialog and builds it with [AlertDialog.Builder] on [show].
 * A class here, where Anko has an interface with one Android implementation. Besides Anko's `title =` and `isCancelable =`, the app also calls `setTitle(..)` and
 * `setCancelable(..)`, so both forms are here (the property setters take other JVM names).
 */
class AlertBuilder<out D : DialogInterface> internal constructor(ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    var title: CharSequence
        @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = noGetter()
        @JvmName("assignTitle") set(value) { builder.setTitle(value) }

    var message: CharSequence
        @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = noGetter()
        set(value) { builder.setMessage(value) }

    var isCancelable: Boolean
        @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = noGetter()
        @JvmName("assignCancelable") set(value) { builder.setCancelable(value) }

    fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    fun setCancelable(cancelable: Boolean) {
        builder.setCancelable(cancelable)
    }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, index: Int) -> Unit) {
        builder.setItems(Array(items.size) { items[it].toString() }) { dialog, which ->
            onItemSelected(dialog, which)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

internal const val NO_GETTER = "Property does not have a getter"

internal fun noGetter(): Nothing = throw UnsupportedOperationException(NO_GETTER)

// Anko has these two only as AlertBuilder members; some app files also import them by name, so
// they exist at top level too and hand on to the members (which win wherever both are in scope).
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun AlertBuilder<*>.positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) =
    positiveButton(buttonText, onClicked)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun AlertBuilder<*>.negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) =
    negativeButton(buttonText, onClicked)

/** Runs [dsl] on a holder whose single added view becomes the dialog's content view. */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val root = RootViewManager(builder.context)
    root.dsl()
    builder.setView(root.view ?: throw IllegalStateException("customView added no view"))
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply { init() }

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AlertBuilder<DialogInterface>(this).apply {
    if (title != null) this.title = title
    this.message = message
    if (init != null) init()
}

/** A list dialog of [items]; [onClick] gets the index picked. Shown at once. */
fun Context.selector(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
) {
    AlertBuilder<DialogInterface>(this).apply {
        if (title != null) this.title = title
        this.items(items, onClick)
        show()
    }
}

/** As in Anko, the dialog is shown as soon as it is created. */
fun Context.indeterminateProgressDialog(
    message: CharSequence? = null,
    title: CharSequence? = null
): ProgressDialog = ProgressDialog(this).apply {
    isIndeterminate = true
    if (message != null) setMessage(message)
    if (title != null) setTitle(title)
    show()
}

/** The parent of a custom view DSL: it keeps the one view added to it. */
internal class RootViewManager(val ctx: Context) : ViewManager {
    var view: View? = null
        private set

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(this.view == null) { "A custom view can have only one root view" }
        if (params != null) view.layoutParams = params
        this.view = view
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        throw UnsupportedOperationException()
    }

    override fun removeView(view: View) {
        throw UnsupportedOperationException()
    }
}
