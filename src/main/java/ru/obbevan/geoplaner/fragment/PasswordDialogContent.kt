/*
 * Builds the password dialog's body as a vertical layout of three masked text fields, then adds a
 * save button that reads those fields. The class keeps its builder action as owner, which forms
 * one link in the chain the save handler walks back to the fragment.
 */
package ru.obbevan.geoplaner.fragment

import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewManager
import android.widget.LinearLayout
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout

internal class PasswordDialogContent(
        internal val owner: PasswordDialogBuilderAction,
        private val builder: AlertBuilder<*>
) : (ViewManager) -> Unit {

    /**
     * Anko calls this with the dialog's view manager, and everything built here becomes the
     * dialog's custom view.
     */
    override fun invoke(receiver: ViewManager) {

        receiver.linearLayout {
            orientation = LinearLayout.VERTICAL

            val oldPassword = editText {
                hint = "Старый пароль"
                // Padding is in raw pixels, while the margins below are converted with dip.
                setPadding(10, 10, 10, 10)
                // The password variation hides typed characters.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }.lparams(width = WRAP_CONTENT,
                    height = WRAP_CONTENT) {
                // The same layout values are repeated on each of the three fields so they line up.
                rightMargin = dip(20)
                leftMargin = dip(20)
                topMargin = dip(10)
            }

            val newPassword = editText {
                hint = "Новый пароль"
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }.lparams(width = WRAP_CONTENT,
                    height = WRAP_CONTENT) {
                rightMargin = dip(20)
                leftMargin = dip(20)
                topMargin = dip(10)
            }

            val newPasswordRepeat = editText {
                hint = "Повторите пароль"
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }.lparams(width = WRAP_CONTENT,
                    height = WRAP_CONTENT) {
                rightMargin = dip(20)
                leftMargin = dip(20)
                topMargin = dip(10)
            }
            // The button is registered only after all three EditTexts exist, because the handler
            // keeps references to them.
            builder.positiveButton("Сохранить",
                    PasswordSaveHandler(oldPassword, newPassword, newPasswordRepeat, this@PasswordDialogContent))
        }
    }
}
