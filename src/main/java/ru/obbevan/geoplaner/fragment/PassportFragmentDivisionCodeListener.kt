/*
 * Returns a dialog callback that saves the EditText's text, read when the callback runs, as the
 * division code.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.widget.EditText

private fun PassportFragment.divisionCodeListener(divisionCode: EditText): (DialogInterface) -> Unit {
    return { saveDivisionCode(divisionCode.text.toString()) }
}
