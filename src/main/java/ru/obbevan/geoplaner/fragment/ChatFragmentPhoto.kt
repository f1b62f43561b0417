/*
 * Sends a photo request for the selected tracker in a coroutine tied to the fragment's lifecycle.
 * A loading dialog stays up while the network call runs on the IO dispatcher, then closes on
 * success or failure.
 */
package ru.obbevan.geoplaner.fragment

import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import splitties.toast.toast

fun ChatFragment.sendPhotoRequestJob() {
    lifecycleScope.launch {
        try {
            loadingDialog.show()
            withContext(Dispatchers.IO) {
                apiClient.requestPhoto(userContext.sessionId, userContext.userProfile.selectedTracker.trackerId)
            }
            loadingDialog.dismiss()
            toast("Запрос на фото отправлен.")
        } catch (ex: Exception) {
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(ex.toString())
            log.error(ex.message)
            toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
        }
    }
}
