/*
 * Each click opens an Anko alert whose custom view is built by the activity's UserAgreementDialog,
 * which receives the alert builder.
 */
package ru.obbevan.geoplaner.activity

import android.view.View
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView

internal class AlertOnClickListener(private val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.alert {
            customView {
                activity.UserAgreementDialog(this@alert)(this)
            }
        }.show()
    }
}
