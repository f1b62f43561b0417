/*
 * Shows a support chat for a user without an account, who is identified by a temporary id kept in
 * shared preferences under "temp_user_id". onViewCreated wires the send and back buttons and
 * resolves that id, and onResume loads the chat and listens for new-message broadcasts. Each
 * request runs on the IO dispatcher inside a Main-thread coroutine, and all of them share one
 * loading dialog. Sending posts the text and then reloads the list, and updateData redraws from
 * the shared messages list.
 */
package ru.obbevan.geoplaner.fragment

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
import ru.obbevan.geoplaner.net.entity.MessageDTO
import ru.obbevan.geoplaner.net.entity.TimeZone

class UnregisteredSupportFragment : Fragment() {
    val log = AnkoLogger<SupportFragment>()
    val userContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }
    val apiClient by lazy {
        (requireActivity().application as Geoplaner).apiClient
    }
    val utils by lazy {
        (requireActivity().application as Geoplaner).utils
    }
    val sharedPreferences by lazy {
        (requireActivity().application as Geoplaner).sharedPreferences
    }
    /**
     * Assigned only by a successful getSupportMessages; updateData reads it, so calling updateData
     * before the first load throws UninitializedPropertyAccessException.
     */
    lateinit var messages: MutableList<MessageDTO>
    /**
     * Passed as the count to getMyNotAuthorizedMessages; this class never changes it, so each load
     * asks for 20 messages.
     */
    var messageCount = 20
    var keyboardScrolled = false
    /**
     * One dialog serves all three requests; every path dismisses it on both success and failure,
     * so the dialogs cannot stack.
     */
    val loadingDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }
    /**
     * Stays null until loadTempUserId sets it; requests read it with !!, so a null id throws
     * inside their try and ends in the catch.
     */
    var tempUserId: Long? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.support_message_send).setOnClickListener {
            sendMessage()
        }
        requireView().findViewById<ImageView>(R.id.support_bar_back).setOnClickListener {
            // Leaves the chat by popping the back stack at once, not on a later frame.
            requireFragmentManager().popBackStackImmediate()
        }

        loadTempUserId()
    }

    fun updateData() {
        // The adapter gets a fresh array copied from messages, and its times are shown in Moscow
        // time.
        val adapter =
            SupportMessagesAdapter(messages.toTypedArray(), TimeZone.MOSCOW)
        // Passing true to swapAdapter removes and recycles the old adapter's views instead of
        // reusing them.
        requireView().findViewById<RecyclerView>(R.id.support_messages)
            .swapAdapter(adapter, true)
        // The list is sorted oldest first, so the last index is the newest message; with 20
        // messages that is position 19.
        requireView().findViewById<RecyclerView>(R.id.support_messages)
            .scrollToPosition(messages.size - 1)
        // post defers fullScroll until the next layout pass, so the scroll view has measured the
        // new items before it jumps to the bottom.
        requireView().findViewById<NestedScrollView>(R.id.support_messages_nsv)
            .post {
                requireView().findViewById<NestedScrollView>(R.id.support_messages_nsv)
                    .fullScroll(View.FOCUS_DOWN)
            }

    }

    override fun onResume() {
        super.onResume()
        // onViewCreated runs before onResume, so when no id is stored yet this fetch starts before
        // loadTempUserId's request returns; tempUserId!! then throws inside the try, the dialog is
        // dismissed, and the list is loaded again once the id arrives.
        getSupportMessages()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(newMessageReceiver, IntentFilter("newSupportMessage"))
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

    // A "newSupportMessage" broadcast reloads the chat while the screen is resumed.
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getSupportMessages()
        }
    }

    fun getSupportMessages() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                // Waits on the IO dispatcher, then sorts ascending by createdTimestamp, so a
                // server reply in newest-first order is reversed.
                messages = withContext(Dispatchers.IO) {
                    apiClient.getMyNotAuthorizedMessages(tempUserId!!, messageCount)
                }.sortedBy { it.createdTimestamp }.toMutableList()
                // Runs only after the new list is assigned; on failure the old list and adapter
                // stay on screen.
                updateData()
                loadingDialog.dismiss()
            } catch (e: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
            }
        }
    }

    fun sendMessage() {
        // The text is read before the coroutine starts, so what is sent is what the box held at
        // the click.
        val msg =
            requireView().findViewById<AppCompatEditText>(R.id.support_message_chatbox).text.toString()
        // Empty or whitespace-only input sends nothing and shows no dialog.
        if (msg.isBlank()) {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                withContext(Dispatchers.IO) {
                    apiClient.sendNotAuthorizedQuestion(tempUserId!!, msg)
                }
                // The box is cleared only after the server call returns; on failure the typed text
                // stays for another try.
                requireView().findViewById<AppCompatEditText>(R.id.support_message_chatbox)
                    .setText("")
                requireView().findViewById<AppCompatEditText>(R.id.support_message_chatbox)
                    .clearFocus()
                loadingDialog.dismiss()
                // Reloads so the sent message appears; the dialog is shown again by that load.
                getSupportMessages()
            } catch (e: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                // A screen left meanwhile shows no toast.
                if (isAdded) Toast.makeText(
                    requireActivity(),
                    "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // Uses the stored temporary user id, or requests a new one from the server and stores it
    fun loadTempUserId() {
        if (sharedPreferences.contains("temp_user_id")) {
            // The default 0 is not reached, because the key was checked just above.
            tempUserId = sharedPreferences.getLong("temp_user_id", 0)
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    loadingDialog.show()
                    tempUserId = withContext(Dispatchers.IO) {
                        apiClient.getNotAuthorizedUserId()
                    }
                    // Storing the id lets later visits skip this request and keep the same chat
                    // history.
                    sharedPreferences.edit().putLong("temp_user_id", tempUserId!!).apply()
                    loadingDialog.dismiss()
                    // onResume's load has already run without an id, so the chat is loaded here
                    // once the id is known.
                    getSupportMessages()
                } catch (e: Exception) {
                    loadingDialog.dismiss()
                    FirebaseCrashlytics.getInstance().log(e.toString())
                    log.error(e.message)
                    if (isAdded) Toast.makeText(
                        requireActivity(),
                        "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    }

}
