/*
 * Opens a dialog with one email field. On Save, the text is checked against Android's email
 * address pattern. Only a matching address is passed to the fragment's saveEmail; otherwise a
 * short toast asks for a valid email. Cancel just closes the dialog.
 */
package ru.obbevan.geoplaner.fragment

import android.util.Patterns
import android.text.InputType
import android.view.View
import android.widget.Toast
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.negativeButton
import org.jetbrains.anko.positiveButton
import org.jetbrains.anko.wrapContent
import splitties.toast.createToast

class EmailClickListener(private val fragment: ProfileSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.requireActivity().alert {
            title = "Изменить email"
            customView {
                linearLayout {
                    val email = editText {
                        hint = "Email"
                        inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    }.lparams(wrapContent, wrapContent) {
                        // dip converts to pixels for the screen density, so the margins keep the
                        // same physical size on every device.
                        rightMargin = dip(20)
                        leftMargin = dip(20)
                        topMargin = dip(10)
                    }
                    positiveButton("Сохранить") {
                        // An address that fails the check is not saved, and the alert still closes
                        // after the toast, so the user has to reopen it to try again.
                        if (Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches()) {
                            fragment.saveEmail(email.text.toString())
                        } else {
                            context.createToast("Пожалуйста, введите корректный email", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                negativeButton("Отмена") { }
            }
        }.show()
    }
}
