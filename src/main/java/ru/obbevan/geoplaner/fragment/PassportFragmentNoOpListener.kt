/*
 * A dialog callback that ignores its DialogInterface and does nothing.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface

private val passportFragmentNoOpListener = { _: DialogInterface -> }
