/*
 * A single shared no-argument callback whose invocation does nothing.
 */
package ru.obbevan.geoplaner.activity

object TrackerSettingsCallback : () -> Unit {

    override fun invoke() {

    }
}
