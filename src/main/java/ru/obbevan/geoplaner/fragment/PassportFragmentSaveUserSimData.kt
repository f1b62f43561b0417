/*
 * Uploads edited SIM user data for the session and reloads the profile into userContext. On
 * success it closes the screen by popping the back stack. On failure the screen stays open and an
 * error toast is shown.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.net.entity.UserSimData
import splitties.init.appCtx
import splitties.toast.createToast

internal suspend fun PassportFragment.saveUserSimDataAsync(simUserData: UserSimData) {
    try {
        loadingDialog.show()
        withContext(Dispatchers.IO) {
            apiClient.setNewSimUserData(userContext.sessionId, simUserData)
        }
        // The profile is fetched again from the server instead of being patched locally. This step
        // runs only after the upload has succeeded.
        userContext.userProfile = withContext(Dispatchers.IO) {
            apiClient.getProfile(userContext.sessionId)
        }

        loadingDialog.dismiss()
        (context?: appCtx).createToast("Данные сохранены", Toast.LENGTH_SHORT).show()
        // The pop happens after the dialog is dismissed and the toast is shown. If it throws, the
        // catch block dismisses the dialog again and reports the error.
        requireFragmentManager().popBackStack()
    } catch (e: Exception) {
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        (context?: appCtx)
                .createToast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT)
                .show()
    }
}
