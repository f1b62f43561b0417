/*
 * Builder block for the reboot confirmation, adding only an "Ок" button that closes the dialog.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal val TrackerSettingsFragment.rebootTrackerAlert: AlertBuilder<DialogInterface>.() -> Unit
    get() = {
        positiveButton("Ок") { }
    }
