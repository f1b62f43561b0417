/*
 * Asks for confirmation in an Anko alert before shutting the tracker down; only the positive
 * button calls the settings fragment's shutdownTracker.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.alert

class ShutdownClickListener(
    private val fragment: TrackerSettingsFragment,
    private val isBracket: Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // isBracket changes only the question text; both branches end in the same shutdownTracker
        // call.
        if (isBracket) {
            fragment.requireActivity().alert("Вы уверены что хотите выключить браслет?") {
                positiveButton("Да") { fragment.shutdownTracker() }
                negativeButton("Нет") {}
            }.show()
        } else {
            fragment.requireActivity().alert("Вы уверены что хотите выключить часы-телефон?") {
                positiveButton("Да") { fragment.shutdownTracker() }
                negativeButton("Нет") {}
            }.show()
        }
    }
}
