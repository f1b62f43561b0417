/*
 * Fetches the user profile off the main thread, stores it in the user context and refreshes the
 * screen. If the fetch throws an IOException, it logs the error and shows a blocking alert whose
 * only button starts loading again. Any other exception reaches the caller.
 */
package ru.obbevan.geoplaner.fragment

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.net.entity.ProfileDTO

internal suspend fun ProfileSettingsFragment.loadProfileAsync() {
    try {
        // The user context is read before suspending, so the result is written to the same object
        // even if the property changes meanwhile.
        val context = userContext
        val profile: ProfileDTO = withContext(Dispatchers.IO) { LoadProfileRequest(this@loadProfileAsync)() }
        context.userProfile = profile
        updateData()
    } catch (e: IOException) {
        log.error { "Can't get profile: " + e.message }

        requireActivity().alert(
            message = "Невозможно получить данные с сервера. Пожалуйста, проверьте " +
                    "соединение с интернетом, попробуйте ещё раз через некоторое время или " +
                    "обратитесь в техническую поддержку.",
            title = null
        ) {
            // The dialog cannot be dismissed without pressing retry.
            isCancelable = false

            positiveButton("Повторить") { loadProfile() }
        }.show()
    }
}
