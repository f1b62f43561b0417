/*
 * Shows a three-option menu when a chat photo is long-pressed and carries out the choice through
 * the ChatFragment's activity, API client and user context. Option 0 shares the raw photo bytes
 * through a content URI. Option 1 uploads a 256x256 crop of the bitmap as the selected tracker's
 * photo, then reloads the profile. Option 2 asks for confirmation before deleting the matching
 * message.
 */
package ru.obbevan.geoplaner.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.View

import androidx.core.content.FileProvider

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.selector

import ru.obbevan.geoplaner.net.entity.PhotoRequest

import splitties.toast.toast

/**
 * photo holds the bytes written out for sharing, bitmap is the source for the avatar crop, and
 * messageId both names the shared file and finds the message to delete.
 */
class PhotoLongClickListener(private val fragment: ChatFragment, private val messageId: Long, private val photo: ByteArray, private val bitmap: Bitmap) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        fragment.requireActivity().selector("Выберите действие", listOf("Поделиться фото", "Установить фото как аватар часов", "Удалить фото")) { _, i ->
            when (i) {
                0 -> {
                    // The file goes in the app's external pictures directory and is named after
                    // the message, e.g. 42.jpg, so sharing the same message again overwrites the
                    // same file.
                    val file = File(fragment.requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            messageId.toString() + ".jpg")
                    file.writeBytes(photo)
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.type = "image/jpg"
                    // The authority passed here must match the one configured for the app's
                    // FileProvider, or getUriForFile throws.
                    intent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                    fragment.requireActivity(),
                                    "ru.obbevan.geoplaner.fileprovider", file))
                    fragment.startActivity(Intent.createChooser(intent, "Поделиться фотографией"))
                }
                1 -> {
                    // Runs on Main so the dialog, toast and icon calls touch views on the UI
                    // thread, while the network calls switch to IO below.
                    GlobalScope.launch(Dispatchers.Main) {
                        try {
                            fragment.loadingDialog.show()
                            val resized = fragment.utils.resizeBitmapCrop(bitmap, 256, 256)
                            val baos = ByteArrayOutputStream()
                            resized.compress(Bitmap.CompressFormat.PNG, 90, baos)
                            // The resized bitmap can be recycled here because its pixels are
                            // already encoded into baos.
                            resized.recycle()
                            val photoRequest = PhotoRequest()
                            photoRequest.photo = baos.toByteArray()
                            withContext(Dispatchers.IO) {
                                fragment.apiClient.setProfileTrackerPhoto(fragment.userContext.sessionId, fragment.userContext.userProfile.selectedTracker.trackerId, photoRequest)
                                // The profile is reloaded after the upload so that drawTrackerIcon
                                // on the next step sees the new photo.
                                fragment.userContext.userProfile = fragment.apiClient.getProfile(fragment.userContext.sessionId)
                            }
                            fragment.drawTrackerIcon()
                            fragment.toast("Фото сохранено")
                            // The dialog is dismissed on both the success and the failure path.
                            fragment.loadingDialog.dismiss()

                        } catch (e: Exception) {
                            // Any failure from resizing, encoding or either API call lands here.
                            fragment.loadingDialog.dismiss()
                            FirebaseCrashlytics.getInstance().log(e.toString())
                            fragment.log.error(e.message)
                            fragment.toast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
                        }
                    }
                }
                2 -> {
                    fragment.requireActivity().alert {
                        message = "Удалить данное сообщение?"
                        positiveButton("Да") {
                            // If no message has a trackerMessage with this id, nothing is deleted.
                            fragment.messages.firstOrNull { it.trackerMessage?.id == messageId }?.let {
                                fragment.deleteMessage(it)
                            }
                        }
                        negativeButton("Нет") { }
                    }.show()
                }
            }
        }
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true
    }
}
