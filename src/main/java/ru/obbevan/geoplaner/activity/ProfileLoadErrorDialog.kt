/*
 * Configures a non-cancelable alert whose only button calls loadProfile again, so the back key
 * does not close it and retrying is the only way out.
 */
package ru.obbevan.geoplaner.activity

import org.jetbrains.anko.AlertBuilder

internal class ProfileLoadErrorDialog(private val activity: MapActivity): (AlertBuilder<*>) -> Unit {

    override fun invoke(builder: AlertBuilder<*>) = with(builder) {
        setCancelable(false)
        positiveButton("Повторить") {
            activity.loadProfile()
        }
    }

}
