/*
 * Shared dialog button handler that cancels whichever dialog was clicked, whatever the button.
 */
package ru.obbevan.geoplaner.activity

import android.content.DialogInterface

object CancelClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.cancel()
    }
}
