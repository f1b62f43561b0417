/*
 * Handler with an empty body, so the OK click runs no extra code.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface

fun DialogInterface.sendFindObbevanCommandAlertOk() { }
