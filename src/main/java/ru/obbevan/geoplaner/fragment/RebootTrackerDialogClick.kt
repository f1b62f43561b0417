/*
 * Declares a file-private dialog listener lambda that ignores its argument and does nothing.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface

private val RebootTrackerDialogClick = { _: DialogInterface -> }
