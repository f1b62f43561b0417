package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity

/**
 * When the user tries to de-activate tracker, we need to check whether there is enough money
 * on bank balance of this user for it. If there is enough money, the tracker will be de-activated.
 * If not, not de-activation occurs and this method notifies the user about it.
 */
internal suspend fun TrackerSettingsFragment.deactivateTrackerWork() {
    try {
        loadingDialog.show()
        val userPayInfo = withContext(Dispatchers.IO) {
            apiClient.userPayInfo(userContext.sessionId, userContext.userProfile.userId)
        }
        val summ = userPayInfo.userBalance
        val invoices = userPayInfo.telematicSumm

        // Deactivation goes ahead only when the balance covers the telematic charges; equal
        // amounts pass. For example, a balance of 300 against charges of 300 deactivates, while
        // 299 does not.
        if (summ < invoices) {
            // The dialog is dismissed before the toast so the message is not hidden behind it.
            loadingDialog.dismiss()
            Toast.makeText(requireActivity(),
                    "Часы-телефон не могут быть деактивированы," +
                            " так как на вашем балансе недостаточно средств для" +
                            " списания в текущем месяце.",
                    Toast.LENGTH_SHORT).show()
        } else {
            withContext(Dispatchers.IO) {
                deactivateTrackerBody()
            }
            // The profile is reloaded after the server call so the local profile reflects the
            // deactivated tracker.
            userContext.userProfile = (activity as MapActivity).getUserProfile()
            (activity as MapActivity).updateTrackersList()
            callback()
            loadingDialog.dismiss()
            // This pops immediately, after the callback and the dialog dismissal, so the settings
            // screen for the deactivated tracker closes.
            requireFragmentManager().popBackStackImmediate()
        }
    } catch (e: Exception) {
        // Any failure, whether in the pay-info request, the server call or the cast to
        // MapActivity, dismisses the dialog and shows a generic retry message.
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        Toast.makeText(requireActivity(),
                "Ошибка при обновлении данных." +
                        " Пожалуйста, попробуйте снова через некоторое" +
                        " время или обратитесь в техническую поддержку.",
                Toast.LENGTH_SHORT).show()
    }
}
