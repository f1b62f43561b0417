/*
 * Shows one photo message in its chat bubble. It reads the photo's bytes from the cache directory
 * or downloads and stores them. It then decodes and scales them, rounds the corners and sets the
 * result on the bubble's image view. It attaches click and long-click handlers and hides the
 * loading spinner. Any exception is logged and shown as an error toast.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.R
import splitties.init.appCtx
import splitties.toast.toast

class PhotoMessageLoader(private val fragment: ChatFragment,
                         private val messageId: Long,
                         private val photoView: View) {
    suspend fun load() {
        try {
            // Photos are cached in the cache dir under the message id
            val file = File(fragment.requireActivity().cacheDir, messageId.toString())
            // An existing file is read on the caller's dispatcher, and only a missing photo is
            // fetched on IO.
            val bytes = if (file.exists()) {
                file.readBytes()
            } else {
                withContext(Dispatchers.IO) {
                    fragment.fetchPhotoMessage(messageId)
                }.also {
                    // The write runs after withContext returns, on the caller's dispatcher, so the
                    // next load for this id reads the file instead of fetching.
                    file.writeBytes(it)
                }
            }
            // decodeByteArray returns null for bytes it cannot decode, and assigning that to the
            // non-null Bitmap throws, which ends in the catch below.
            val bitmap : Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // The whole photo is scaled to the bubble's 240x220 pixels, whatever its own size.
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 240, 220, true)
            val imageView = photoView.findViewById<ImageView>(R.id.chat_photo_message_image)
            val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(fragment.resources, scaledBitmap)
            // The radius is in pixels of the scaled 240x220 bitmap.
            roundedBitmapDrawable.cornerRadius = 16.0f
            imageView.setImageDrawable(roundedBitmapDrawable)
            // Both listeners get the scaled bitmap; the long-click one also gets the raw bytes.
            imageView.setOnClickListener(ZoomPhotoClickListener(fragment, scaledBitmap))
            imageView.setOnLongClickListener(PhotoLongClickListener(fragment, messageId, bytes, scaledBitmap))
            val loadingProgressBar = photoView.findViewById<ProgressBar>(R.id.chat_photo_message_image_loading)
            // The spinner is hidden only on success, so after a failure it stays visible.
            loadingProgressBar.visibility = View.GONE
        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().log(exception.toString())
            fragment.log.error(exception.message)
            (fragment.context ?: appCtx).toast("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438 \u0434\u0430\u043d\u043d\u044b\u0445. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430 \u0447\u0435\u0440\u0435\u0437 \u043d\u0435\u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u0432\u0440\u0435\u043c\u044f \u0438\u043b\u0438 \u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u0432 \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0443\u044e \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443.")
        }
    }
}
