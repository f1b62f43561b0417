/*
 * Finishes registration when a dialog item is chosen: on the main thread it makes the received
 * code the password, stores the phone number and code as the application's credentials, authorizes
 * to get a session id, sets the profile time zone off the main thread, then switches to operative
 * mode.
 */
package ru.obbevan.geoplaner.activity

import android.content.DialogInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.net.entity.TimeZone

internal class ToRegistrationCompleteListener(private val activity: LoginActivity) : (DialogInterface, Int) -> Unit {

    override fun invoke(dialog: DialogInterface, which: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            activity.password = activity.code!!

            val geoplaner = activity.application as Geoplaner
            /**установка данных для авторизации*/
            geoplaner.login = activity.phonenumber!!
            (activity.application as Geoplaner).password = activity.code!!

            /**логин*/
            activity.userContext.sessionId = (activity.application as Geoplaner).authorize()

            withContext(Dispatchers.IO) {
                // The chosen index selects a TimeZone entry, so the dialog items must follow enum
                // order; a negative button value would throw.
                activity.apiClient.setProfileTimeZone(
                        activity.userContext.sessionId,
                        TimeZone.values()[which])
            }

            /**переход к операционному режиму*/
            activity.toOperativeMod(activity.userContext.sessionId)

        }
    }
}
