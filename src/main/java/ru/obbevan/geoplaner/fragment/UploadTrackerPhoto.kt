/*
 * Encodes a bitmap as PNG and uploads it as the tracker photo on the IO dispatcher. It then
 * reloads the user profile from the host MapActivity and refreshes the fragment, its callback and
 * the tracker list. Any exception closes the loading dialog, is logged and is shown as a toast.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.Bitmap
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.PhotoRequest
import java.io.ByteArrayOutputStream

internal suspend fun TrackerSettingsFragment.uploadTrackerPhoto(photo: Bitmap) {
    try {
        loadingDialog.show()
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so Bitmap.compress ignores the quality value 90.
        photo.compress(Bitmap.CompressFormat.PNG, 90, stream)
        // Recycled right after encoding, so callers must not reuse the bitmap.
        photo.recycle()
        val photoRequest = PhotoRequest()
        photoRequest.photo = stream.toByteArray()
        withContext(Dispatchers.IO) {
            saveTrackerPhoto(photoRequest)
        }

        userContext.userProfile = (activity as MapActivity).getUserProfile()

        loadingDialog.dismiss()

        Toast.makeText(requireActivity(), "Фото обновлено", Toast.LENGTH_SHORT).show()
        updateData()
        this.callback.invoke()
        (activity as MapActivity).updateTrackersList()
    } catch (ex: Exception) {
        loadingDialog.dismiss()
        FirebaseCrashlytics.getInstance().log(ex.toString())
        log.error(ex.message)
        Toast.makeText(requireActivity(), "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
    }
}
