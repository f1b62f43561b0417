/*
 * Sends the chatbox text for the selected tracker and then records it locally. The text is read
 * first and sent on Dispatchers.IO. Only after that call returns is the box cleared, the keyboard
 * hidden and a TEXT message added to messages, followed by writeCache and updateData. Any
 * exception skips the local changes, is logged to Crashlytics and the logger, and shows an error
 * toast.
 */
package ru.obbevan.geoplaner.fragment

import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import org.jetbrains.anko.inputMethodManager
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.utils.TrackerMessage
import ru.obbevan.geoplaner.utils.TrackerMessage.MessageType
import splitties.init.appCtx
import splitties.toast.createToast

internal suspend fun ChatFragment.sendTextMessageJob() {
    try {
        val chatBox = requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox)
        val messageText = chatBox.text.toString()
        // If this call throws, the text stays in the chatbox and nothing is added locally, so the
        // user can retry.
        withContext(Dispatchers.IO) { apiClient.sendTextMsg(userContext.sessionId, userContext.userProfile.selectedTracker.trackerId, messageText) }

        requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).text!!.clear()

        //Clear focus from text input view and close keyboard
        requireView().findViewById<AppCompatEditText>(R.id.chat_message_chatbox).clearFocus()
        requireContext().inputMethodManager.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // The timestamp comes from the device clock in milliseconds at the moment the send
        // returned, not from the server.
        val date = Date().time
        val message = TrackerMessage(date, MessageType.TEXT, userContext.userProfile.selectedTracker.trackerId)
        message.textMessage = messageText
        messages.add(message)
        writeCache()
        updateData()
    } catch (e: Exception){
        FirebaseCrashlytics.getInstance().log(e.toString())
        log.error(e.message)
        (context ?: appCtx).createToast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
    }
}
