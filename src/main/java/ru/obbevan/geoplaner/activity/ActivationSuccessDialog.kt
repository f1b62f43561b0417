/*
 * Configures the alert shown after a successful activation, with a single confirming button that
 * calls navigateToMoskv on the activity.
 */
package ru.obbevan.geoplaner.activity

import org.jetbrains.anko.AlertBuilder

internal class ActivationSuccessDialog(private val activity: MapActivity): (AlertBuilder<*>) -> Unit {

    override fun invoke(builder: AlertBuilder<*>) = with(builder) {
        setTitle("Успешная активация")
        positiveButton("Ок") {
            activity.navigateToMoskv()
        }
    }

}
