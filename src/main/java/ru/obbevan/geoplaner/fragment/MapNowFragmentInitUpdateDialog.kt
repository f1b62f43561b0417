/*
 * Fills an Anko alert asking whether to resume paused trackers. On "yes" a main-thread coroutine
 * shows the loading dialog, resumes paused trackers and reloads the profile on the IO dispatcher,
 * then sets shownBalance. Failures are logged and shown in a toast. "No" only sets shownBalance.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.TrackerStatus

class MapNowFragmentInitUpdateDialog(private val outer: MapNowFragmentHolder) :
    Function1<AlertBuilder<out DialogInterface>, Unit> {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton("Да") {
            // The Main dispatcher lets the coroutine touch dialogs and toasts; GlobalScope ties it
            // to no lifecycle, so it runs on after the fragment is gone.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    outer.fragment.loadingDialog.show()
                    withContext(Dispatchers.IO) {
                        // depauseTracker is called once per PAUSED tracker, one after another, and
                        // the results are discarded; with no paused tracker no request is sent.
                        outer.fragment.userContext.userProfile.trackers
                            .filter { it.status == TrackerStatus.PAUSED }
                            .map { outer.fragment.apiClient.depauseTracker(outer.fragment.userContext.sessionId, it.trackerId) }
                    }
                    // The profile is fetched after the resume calls, so the stored one reflects
                    // the server state once they are done.
                    outer.fragment.userContext.userProfile = withContext(Dispatchers.IO) { outer.fragment.apiClient.getProfile(outer.fragment.userContext.sessionId) }
                    outer.fragment.loadingDialog.dismiss()
                    (outer.fragment.activity as MapActivity).shownBalance = true

                    Toast.makeText(
                        outer.fragment.requireActivity(),
                        "Обслуживание часов-телефона возобновлено",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    // Any exception from either IO step lands here; the dialog is closed and
                    // shownBalance is left unchanged.
                    outer.fragment.loadingDialog.dismiss()
                    FirebaseCrashlytics.getInstance().log(e.toString())
                    outer.fragment.log.error(e.message)
                    Toast.makeText(
                        outer.fragment.requireActivity(),
                        "Ошибка при обновлении данных. " +
                                "Пожалуйста, попробуйте снова через некоторое время или обратитесь " +
                                "в техническую поддержку.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        builder.negativeButton("Нет") {
            (outer.fragment.activity as MapActivity).shownBalance = true
        }
    }
}
