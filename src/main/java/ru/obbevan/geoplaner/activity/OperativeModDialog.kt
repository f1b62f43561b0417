/*
 * Builds the yes/no alert that asks whether to log in automatically from now on. Both answers
 * close the activity's loading dialog and open the map activity. Only "yes" first saves the
 * activity's phone number and password to its shared preferences.
 */
package ru.obbevan.geoplaner.activity

import android.content.Intent
import androidx.core.content.edit
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.internals.AnkoInternals

internal class OperativeModDialog(private val activity: LoginActivity) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.title = "Входить автоматически?"
        builder.positiveButton("Да") {
            // The keys are fixed strings, so any code that reads the saved login must use the same
            // ones. The core-ktx edit block applies its changes asynchronously by default.
            activity.sharedPreferences.edit {
                putString("login-phonenumber", activity.phonenumber)
                putString("login-password", activity.password)
            }
            activity.loadingDialog.dismiss()
            activity.startActivity(mapIntent())
        }
        builder.negativeButton("Нет") {
            activity.loadingDialog.dismiss()
            activity.startActivity(mapIntent())
        }
    }

    // Opens the map as the only activity of a fresh task
    private fun mapIntent(): Intent {
        val intent = AnkoInternals.createIntent(activity, MapActivity::class.java, emptyArray())
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
