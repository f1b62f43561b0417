/*
 * Asks for confirmation in an Anko alert before rebooting the tracker; only the positive button
 * calls the settings fragment's rebootTracker.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.alert

class RebootClickListener(
    private val fragment: TrackerSettingsFragment,
    private val isBracket: Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // isBracket changes only the question text; both branches end in the same rebootTracker
        // call.
        if (isBracket) {
            fragment.requireActivity().alert("Вы уверены что хотите перезагрузить браслет?") {
                positiveButton("Да") { fragment.rebootTracker() }
                negativeButton("Нет") {}
            }.show()
        } else {
            fragment.requireActivity().alert("Вы уверены что хотите перезагрузить часы-телефон?") {
                positiveButton("Да") { fragment.rebootTracker() }
                negativeButton("Нет") {}
            }.show()
        }
    }
}
