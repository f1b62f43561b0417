/*
 * Builds the full-name dialog from a margined edit field inside a linear layout, a Save button
 * handled by FioSaveListener and a Cancel button that does nothing beyond closing.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.negativeButton
import org.jetbrains.anko.positiveButton
import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

/**
 * Shows a dialog with one text field for the full name; saving is delegated to FioSaveListener
 * with that field and the fragment.
 */
class NameClickListener(private val fragment: ProfileSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.requireActivity().alert {
            title = "Изменить ФИО"
            customView {
                linearLayout {
                    val name = editText {
                        hint = "ФИО"
                    }.lparams(wrapContent, wrapContent) {
                        rightMargin = dip(20)
                        leftMargin = dip(20)
                        topMargin = dip(10)
                    }
                    // The listener gets the EditText itself rather than its text, so it reads
                    // whatever is typed when Save is pressed; no input check happens in this
                    // class.
                    positiveButton("Сохранить", FioSaveListener(name, fragment))
                }
                negativeButton("Отмена") { }
            }
        }.show()
    }
}
