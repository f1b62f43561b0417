/*
 * Builds the alert shown after a successful activation: its positive button opens the phonebook on
 * the activity, and its negative button defers that and runs the passport check instead.
 */
package ru.obbevan.geoplaner.activity

import org.jetbrains.anko.AlertBuilder

internal class ActivationPhonebookDialog(private val activity: MapActivity): (AlertBuilder<*>) -> Unit {

    override fun invoke(builder: AlertBuilder<*>) = with(builder) {
        setTitle("Успешная активация")
        positiveButton("Добавить номера") {
            activity.toPhonebook()
        }
        negativeButton("Позже") {
            activity.checkPassport()
        }
    }

}
