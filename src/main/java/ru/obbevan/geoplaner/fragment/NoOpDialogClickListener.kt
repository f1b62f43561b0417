/*
 * Dialog callback that ignores the dialog it is given.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface

internal object NoOpDialogClickListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
