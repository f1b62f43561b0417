/*
 * Builds the content of the tracker rename dialog: a text field prefilled with the tracker's
 * current name, plus an OK button registered on the given alert builder. On OK, a non-blank name
 * is saved through saveProfileTrackerCNF together with the tracker's unchanged color and frame;
 * otherwise a toast asks for a name.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.text.Editable
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.Toast
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout

internal class TrackerNameDialogLayout(
    private val fragment: TrackerSettingsFragment,
    private val alert: AlertBuilder<out DialogInterface>
) : (ViewManager) -> Unit {
    override fun invoke(receiver: ViewManager) {
        receiver.linearLayout {
            val nameField = editText {
                hint = "Имя"
                setText(Editable.Factory.getInstance().newEditable(fragment.tracker.name))
            }
            nameField.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // dip converts the margins to pixels for the screen density.
                rightMargin = dip(20)
                leftMargin = dip(20)
                topMargin = dip(10)
            }
            alert.positiveButton("Ок") {
                // Whitespace-only input such as three spaces counts as blank and gets the toast
                // rather than a save.
                if (!nameField.text.isBlank()) {
                    fragment.saveProfileTrackerCNF(
                        fragment.tracker.color,
                        nameField.text.toString(),
                        fragment.tracker.frame
                    )
                } else {
                    Toast.makeText(
                        fragment.requireActivity(),
                        "Пожалуйста, введите новое имя для трекера",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
