/*
 * Opens an alert dialog with one text field when the attached view is clicked. The save button
 * passes the typed text to the fragment's saveDivisionCode, and the cancel button only closes the
 * dialog.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout

/**
 * Show Dialog for entering the passport division code
 */
class DivisionCodeClickListener(
        private val fragment: PassportFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.requireActivity().alert {
            customView {
                title = "Код подразделения"
                linearLayout {
                    // The field is kept in input so that the save handler below can read its text
                    // when the button is pressed.
                    val input = editText {
                        hint = "Код подразделения"
                    }.lparams {
                        rightMargin = dip(20)
                        leftMargin = dip(20)
                        topMargin = dip(10)
                    }
                    positiveButton("Сохранить") {
                        // The launch uses the main dispatcher, so saveDivisionCode starts on the
                        // UI thread. The text is read at press time, so it holds whatever was
                        // typed by then.
                        GlobalScope.launch(Dispatchers.Main) {
                            fragment.saveDivisionCode(input.text.toString())
                        }
                    }
                }
            }
            negativeButton("Отмена") {}
        }.show()
    }
}
