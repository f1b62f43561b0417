package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.widget.EditText

/**
 * Dialog button handler that saves the full name entered in [fio].
 */
class FioSaveListener(private val fio: EditText,
                              private val owner: ProfileSettingsFragment
) : (DialogInterface) -> Unit {
    /**
     * The dialog argument is unused; the text is read when the button is clicked, so the latest
     * edit is saved.
     */
    override fun invoke(p1: DialogInterface) {
        owner.saveFio(fio.text.toString())
    }
}
