/*
 * Adds an OK positive button whose click runs sendFindObbevanCommandAlertOk on the dialog.
 */
package ru.obbevan.geoplaner.fragment

import org.jetbrains.anko.AlertBuilder
import android.content.DialogInterface

fun (AlertBuilder<out DialogInterface>).sendFindObbevanCommandAlert() = positiveButton("Ок", { it.sendFindObbevanCommandAlertOk() })
