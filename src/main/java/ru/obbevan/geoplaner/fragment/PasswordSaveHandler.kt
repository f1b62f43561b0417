/*
 * Runs when Save is pressed and sends the three field values to the fragment.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.widget.EditText

internal class PasswordSaveHandler(
        private val oldPassword: EditText,
        private val newPassword: EditText,
        private val newPasswordRepeat: EditText,
        private val content: PasswordDialogContent
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // The path content, then builder action, then click listener leads to the fragment; no
        // matching of the two new values happens here.
        content.owner.owner.owner.setNewPassword(
                oldPassword.text.toString(),
                newPassword.text.toString(),
                newPasswordRepeat.text.toString())
    }
}
