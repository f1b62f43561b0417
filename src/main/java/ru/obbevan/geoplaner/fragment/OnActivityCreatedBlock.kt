/*
 * Prepares the payment screen's data: if the profile has no tracker list, it fetches the profile
 * on the IO dispatcher, then the fragment redraws. Any failure is logged to Crashlytics and the
 * fragment log and shown as a toast.
 */
package ru.obbevan.geoplaner.fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import splitties.toast.toast

class OnActivityCreatedBlock(private val fragment: PaymentFragment) {

    suspend fun execute() {
        try {
            // A profile that already has trackers is reused without a network call.
            if (fragment.userContext.userProfile.trackers == null) {
                fragment.userContext.userProfile = withContext(Dispatchers.IO) {
                    fragment.apiClient.getProfile(fragment.userContext.sessionId)
                }
            }

            fragment.updateData()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.toString())
            fragment.log.error(e.message)
            fragment.toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
        }
    }
}
