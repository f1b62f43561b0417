/*
 * Loads the user's SIM data from the server and fills the passport view with the series and
 * number, the full name and a status line. A null divisionCode shows the missing-division-code
 * panel and a yellow-dark status, and any other value hides it and shows a green status.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import org.jetbrains.anko.textColor
import ru.obbevan.geoplaner.R
import splitties.toast.toast

suspend fun PassportFragment.getSimUserDataAsync() {
    try {
        loadingDialog.show()
        // The fetch runs on the IO dispatcher, and the view updates below run back on the caller's
        // context after it returns.
        val data = withContext(Dispatchers.IO) {
            apiClient.getSimUserData(userContext.sessionId, userContext.userProfile.userId)
        }
        view!!.findViewById<TextView>(R.id.passport_view_number).text =
            "Серия ${data.passSerialNumber} № ${data.passNumber}"
        view!!.findViewById<TextView>(R.id.passport_view_name).text =
            "${data.lastname} ${data.name} ${data.surname}"
        // Only null counts as missing, so an empty string still takes the green branch.
        if (data.divisionCode == null) {
            view!!.findViewById<LinearLayout>(R.id.passport_missing_division_code).visibility =
                View.VISIBLE
            view!!.findViewById<TextView>(R.id.passport_view_info).text = "Требуются дополнительные данные"
            view!!.findViewById<TextView>(R.id.passport_view_info)
                .textColor = resources.getColor(R.color.yellow_dark)
        } else {
            view!!.findViewById<LinearLayout>(R.id.passport_missing_division_code).visibility =
                View.GONE
            view!!.findViewById<TextView>(R.id.passport_view_info).text = "Данные заполнены"
            view!!.findViewById<TextView>(R.id.passport_view_info)
                .textColor = resources.getColor(R.color.green)
        }
        loadingDialog.dismiss()
    } catch (e: Exception) {
        // On failure the view keeps the text it had before, and the error goes to Crashlytics and
        // the local log.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        toast(
            "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку."
        )
    }
}
