/*
 * Runs the support chat screen. It loads the user's latest support messages from the API and shows
 * them oldest first in a RecyclerView, and it lets the user post a new question. Loads start in
 * three ways: in onActivityCreated once the shared profile is ready, after each successful send,
 * and on a local broadcast while the screen is resumed. Each network call runs on Dispatchers.IO
 * inside a GlobalScope coroutine that resumes on the main thread. The result is stored in
 * messages, and updateData rebuilds the list from it.
 */
package ru.obbevan.geoplaner.fragment

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.SupportMessagesAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.MessageDTO
import ru.obbevan.geoplaner.utils.Utils

class SupportFragment : Fragment() {
    /**
     * Logger for this class, written to by the catch block of every coroutine here.
     */
    val log = AnkoLogger(SupportFragment::class.java)

    /**
     * Lazy, so the application is read only on first use; requireActivity throws if the fragment
     * is not attached at that moment.
     */
    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }

    val apiClient: ApiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }

    val utils: Utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.support_message_send).setOnClickListener {
            sendMessage()
        }

        requireView().findViewById<ImageView>(R.id.support_bar_back).setOnClickListener {
            // The back arrow pops the fragment manager's back stack at once, not through a queued
            // transaction.
            requireFragmentManager().popBackStackImmediate()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Reload the profile when it has no tracker data yet
                if (userContext.userProfile.trackers == null) {
                    // The profile is replaced before the messages load because updateData reads
                    // its timeZone.
                    userContext.userProfile = withContext(Dispatchers.IO) {
                        apiClient.getProfile(userContext.sessionId)
                    }
                }

                // getSupportMessages launches its own coroutine, so its failures are caught there,
                // not by this try block.
                getSupportMessages()
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().log(exception.toString())
                log.error(exception.message)
                if (isAdded) Toast.makeText(requireActivity(), "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun updateData() {
        // Each refresh builds a new adapter from an array copy of messages; passing true to
        // swapAdapter removes and recycles the old item views.
        requireView().findViewById<RecyclerView>(R.id.support_messages).swapAdapter(SupportMessagesAdapter(messages.toTypedArray(), userContext.userProfile.timeZone), true)
        // Messages are sorted ascending, so the last index is the newest one; for 20 messages this
        // scrolls to index 19.
        requireView().findViewById<RecyclerView>(R.id.support_messages).scrollToPosition(messages.size - 1)

        // The full scroll is posted so that it runs after the views queued for layout by the swap.
        requireView().findViewById<NestedScrollView>(R.id.support_messages_nsv).post {
            requireView().findViewById<NestedScrollView>(R.id.support_messages_nsv).fullScroll(View.FOCUS_DOWN)
        }
    }

    // A "newSupportMessage" broadcast reloads the chat while the screen is resumed.
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getSupportMessages()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps the pair balanced; broadcasts sent
        // while the screen is paused are not received.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(newMessageReceiver, IntentFilter("newSupportMessage"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(newMessageReceiver)
    }

    // A load still under way when the screen goes must not keep its dialog on the activity's window.
    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.dismiss()
    }

    var keyboardScrolled = false

    /**
     * Reading this before the first load assigns it throws; updateData is the only reader, and it
     * runs after the assignment.
     */
    lateinit var messages: List<MessageDTO>

    /**
     * Number of messages asked from getMyMessages on each load; nothing shown changes it.
     */
    var messageCount = 20

    /**
     * One dialog serves every load and send, so when calls overlap, the first to finish or fail
     * dismisses it for all of them.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog(message = "Пожалуйста, подождите", title = "Загрузка")
    }

    fun getSupportMessages() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()

                // Sorting by createdTimestamp makes the order independent of the server's:
                // timestamps 30, 10, 20 become 10, 20, 30.
                messages = withContext(Dispatchers.IO) {
                    apiClient.getMyMessages(userContext.sessionId, messageCount)
                }.sortedBy {
                    it.createdTimestamp
                }.toMutableList()

                updateData()

                // The dialog is dismissed only after the list is rebuilt; if updateData throws,
                // the catch block dismisses it.
                loadingDialog.dismiss()
            } catch (exception: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(exception.toString())
                log.error(exception.message)
                if (isAdded) Toast.makeText(requireActivity(), "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun sendMessage() {
        val chatBox = requireView().findViewById<AppCompatEditText>(R.id.support_message_chatbox)

        val messageText = chatBox.text.toString()

        // Blank text such as three spaces is ignored: nothing is sent and no dialog appears.
        if (!messageText.isBlank()) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    loadingDialog.show()

                    withContext(Dispatchers.IO) {
                        apiClient.sendQuestion(userContext.sessionId, messageText)
                    }

                    // The box is cleared only after the server accepts the question, so on failure
                    // the text stays for another try.
                    requireView().findViewById<AppCompatEditText>(R.id.support_message_chatbox).setText("")
                    requireView().findViewById<AppCompatEditText>(R.id.support_message_chatbox).clearFocus()

                    // The dialog is dismissed before getSupportMessages, which shows it again for
                    // the reload.
                    loadingDialog.dismiss()

                    getSupportMessages()
                } catch (exception: Exception) {
                    loadingDialog.dismiss()
                    FirebaseCrashlytics.getInstance().log(exception.toString())
                    log.error(exception.message)
                    // A screen left meanwhile shows no toast.
                    if (isAdded) Toast.makeText(requireActivity(), "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
