/*
 * Shows a tracker's phone book as an editable list, fills rows from picked contacts and saves the
 * list to the server. onViewCreated looks up the tracker by the "trackerId" argument, pads its
 * entries to ten when there are fewer, and hands the resulting array to PhonebookItemAdapter. Both
 * the back arrow and the save button run getNumbersFromView, which copies each row's EditText text
 * into that array, and then savePhonebookNumbers. savePhonebookNumbers rejects banned prefixes,
 * uploads the list, reloads the profile and leaves the screen. onActivityResult writes a picked
 * contact into the row whose position equals the request code.
 */
package ru.obbevan.geoplaner.fragment

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.PhonebookItemAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.PhoneBookItem
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.KeyboardUtils

class PhonebookFragment : Fragment() {

    val log = AnkoLogger<PhonebookFragment>()

    /**
     * Both delegates are lazy, so they resolve on first use and need the fragment to be attached
     * to an activity whose application is Geoplaner.
     */
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }

    lateinit var tracker: ProfileTrackerDTO
    /**
     * Entries are nullable. Array += builds a new array, so after padding this is a separate copy,
     * not tracker.phoneBook itself.
     */
    lateinit var phoneNumbers: Array<PhoneBookItem?>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phonebook, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        tracker = userContext.userProfile.getTracker(requireArguments().getLong("trackerId"))
        phoneNumbers = tracker.phoneBook
        // pad the phone book up to ten entries
        if (phoneNumbers.size != 10) {
            // With 7 stored entries this runs 3 times, giving 10. With more than ten, the range is
            // empty and nothing is added.
            for (i in 0 until 10 - phoneNumbers.size) {
                phoneNumbers += PhoneBookItem()
            }
        }


        requireView().findViewById<RecyclerView>(R.id.phonebook_fragment_recycler_view).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }
        requireView().findViewById<RecyclerView>(R.id.phonebook_fragment_recycler_view).apply {
            // The adapter gets the same array that getNumbersFromView later writes into, so row
            // positions match array indices.
            adapter = PhonebookItemAdapter(phoneNumbers, this@PhonebookFragment)
        }
        // The back arrow does not navigate by itself; the screen closes only when
        // savePhonebookNumbers succeeds and pops the back stack.
        requireView().findViewById<ImageView>(R.id.phonebook_bar_back).setOnClickListener {
            getNumbersFromView()
            savePhonebookNumbers()
            KeyboardUtils.hideKeyboard(activity)
        }
        requireView().findViewById<LinearLayout>(R.id.phonebook_add).setOnClickListener {
            showNewContactView()
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_save_phonebook)
            .setOnClickListener {
                getNumbersFromView()
                savePhonebookNumbers()
                KeyboardUtils.hideKeyboard(activity)
                Toast.makeText(context, "Телефонная книга обновлена!", Toast.LENGTH_SHORT).show()
            }

    }

    fun getNumbersFromView() {

        // Each row is read through its view holder by adapter position, with one position for
        // every array slot.
        for (i in 0..phoneNumbers.size - 1) {
            val viewHolder =
                requireView().findViewById<RecyclerView>(R.id.phonebook_fragment_recycler_view)
                    .findViewHolderForAdapterPosition(i)!!
            val view = viewHolder.itemView
            val name = view.findViewById<EditText>(R.id.phonebook_item_name).text.toString()
            val phone =
                view.findViewById<EditText>(R.id.phonebook_item_phone_number).text.toString()
                    .replace("(\\+|\\ |\\(|\\)|\\-)".toRegex(), "")
            // A null slot gets a fresh item, so every slot is filled when requireNoNulls runs
            // during the save.
            if (phoneNumbers[i] == null) phoneNumbers[i] = PhoneBookItem()
            phoneNumbers[i]!!.name = name
            phoneNumbers[i]!!.phone = phone
        }

    }

    /**
     * Reveals only the first hidden row, in list order. Once the last row is shown, the add button
     * is hidden because no hidden rows remain.
     */
    private fun showNewContactView() {

        for (i in 0..phoneNumbers.size - 1) {
            val view =
                requireView().findViewById<RecyclerView>(R.id.phonebook_fragment_recycler_view)
                    .findViewHolderForAdapterPosition(i)!!.itemView
            if (view.visibility == View.GONE) {
                view.visibility = View.VISIBLE
                if (i == phoneNumbers.size - 1)
                    requireView().findViewById<LinearLayout>(R.id.phonebook_add).visibility = View.GONE
                break
            }
        }

    }

    fun savePhonebookNumbers() {

        // numbers with a 780x/880x prefix are not accepted
        val malformedPhones =
            phoneNumbers.filter { it!!.phone.matches("""^[78]80[1-9].*""".toRegex()) }

        if (malformedPhones.isNotEmpty()) {

            requireActivity().alert {
                // The message quotes the matched four-digit prefix of the first rejected number,
                // for example "8805".
                message = "Номера, начинающиеся на " +
                        """^[78]80[1-9]""".toRegex().find(malformedPhones.first()!!.phone)!!.value +
                        ", недопустимы."
                positiveButton("Ок") { }
            }.show()

        } else {

            // The coroutine is not tied to the fragment, so it can resume after the fragment is
            // gone; the screen is then neither closed nor given the toast.
            GlobalScope.launch(Dispatchers.Main) {

                try {

                    // The upload runs first and the profile reload second, so
                    // userContext.userProfile holds the saved phone book. Both run on IO and
                    // resume on Main.
                    withContext(Dispatchers.IO) {
                        apiClient.saveProfileTrackerTelBook(
                            userContext.sessionId,
                            tracker.trackerId,
                            phoneNumbers.requireNoNulls()
                        )
                    }
                    userContext.userProfile = withContext(Dispatchers.IO) {
                        apiClient.getProfile(userContext.sessionId)
                    }

                    // The isAdded check keeps requireFragmentManager from throwing if the fragment
                    // was detached while the requests ran.
                    if (isAdded) requireFragmentManager().popBackStack()

                } catch (e: Exception) {

                    // A failure in either request lands here. It is logged to Crashlytics and
                    // logcat, and the screen stays open so the user can retry.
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

    @Suppress("NestedBlockDepth")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result code is not checked, and a null intent means nothing was picked. The request
        // code doubles as the target row position.
        if (data != null) {
            val contactData = data.data!!
            val c = activity!!.contentResolver.query(contactData, null, null, null, null)
            if (c != null && c.moveToFirst()) {
                val name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                requireView().findViewById<RecyclerView>(R.id.phonebook_fragment_recycler_view)
                    .layoutManager!!.findViewByPosition(requestCode)!!
                    .findViewById<EditText>(R.id.phonebook_item_name).setText(name)

                // NORMALIZED_NUMBER is the E.164 form, such as "+79123456789". The leading plus is
                // removed later by getNumbersFromView.
                val number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER))
                requireView().findViewById<RecyclerView>(R.id.phonebook_fragment_recycler_view)
                    .layoutManager!!.findViewByPosition(requestCode)!!
                    .findViewById<EditText>(R.id.phonebook_item_phone_number).setText(number)
            }
        }
    }

}
