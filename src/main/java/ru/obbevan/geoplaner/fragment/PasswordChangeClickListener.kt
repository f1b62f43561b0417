/*
 * On click, builds and shows a password-change alert from the fragment's activity.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.alert

internal class PasswordChangeClickListener(internal val owner: ProfileSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Passing this lets the dialog chain reach the owning fragment later.
        owner.requireActivity().alert(PasswordDialogBuilderAction(this)).show()
    }
}
