/*
 * Function object that returns the Utils object each time it is invoked.
 */
package ru.obbevan.geoplaner.fragment

import ru.obbevan.geoplaner.utils.Utils

internal object UtilsProvider : () -> Utils {

    override fun invoke(): Utils = Utils
}
