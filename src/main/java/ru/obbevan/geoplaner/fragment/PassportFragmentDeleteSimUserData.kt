/*
 * Deletes the signed-in user's SIM data on the server, reloads the profile, then switches the
 * passport screen from its view layout to its edit layout, all while a loading dialog is shown.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import splitties.toast.toast

suspend fun PassportFragment.deleteSimUserDataAsync() {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            apiClient.deleteSimUserData(userContext.sessionId, userContext.userProfile.userId)
        }
        // Runs only after the delete returns, so the stored profile reflects the server state
        // after deletion.
        userContext.userProfile = withContext(Dispatchers.IO) {
            apiClient.getProfile(userContext.sessionId)
        }
        loadingDialog.dismiss()
        toast("Данные удалены")
        view!!.findViewById<RelativeLayout>(R.id.passport_view_layout).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.passport_edit_layout).visibility = View.VISIBLE
    } catch (e: Exception) {
        // If either network call fails, the layouts are not switched and an error toast is shown.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        toast(
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."
        )
    }
}
