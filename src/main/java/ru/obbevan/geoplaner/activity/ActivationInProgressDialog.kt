/*
 * Supplies the content of an Anko alert: when invoked with the builder, it adds one positive
 * button labelled in Russian.
 */
package ru.obbevan.geoplaner.activity

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class ActivationInProgressDialog :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // The button only dismisses the dialog
        builder.positiveButton("Ок") {

        }
    }
}
