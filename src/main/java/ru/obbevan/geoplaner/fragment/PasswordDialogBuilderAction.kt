/*
 * Sets up the password-change alert by giving it a title and a custom view built by
 * PasswordDialogContent.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class PasswordDialogBuilderAction(internal val owner: PasswordChangeClickListener)
    : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {

        builder.apply {
            title = "Смена пароля"
            // The builder is passed along so the content can add the save button to this same
            // dialog.
            customView(PasswordDialogContent(this@PasswordDialogBuilderAction, this))
        }
    }
}
