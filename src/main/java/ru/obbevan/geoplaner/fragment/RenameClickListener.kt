/*
 * Opens an alert titled for a new name, whose body is a TrackerNameDialogLayout built from the
 * fragment and this dialog builder.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView

class RenameClickListener(private val fragment: TrackerSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.requireActivity().alert {
            title = "Введите новое имя"
            customView(TrackerNameDialogLayout(fragment, this))
            negativeButton("Отмена") {}
        }.show()
    }
}
