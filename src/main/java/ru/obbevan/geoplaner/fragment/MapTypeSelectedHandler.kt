/*
 * Callback given a dialog and the index of the item chosen in it.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface

internal class MapTypeSelectedHandler(private val listener: MapTypeClickListener) : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
    }
}
