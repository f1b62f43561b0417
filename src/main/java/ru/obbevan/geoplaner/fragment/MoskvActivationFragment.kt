/*
 * Runs a step-by-step flow that links a tracker to a child from the Iteko children list. Each step
 * is a RelativeLayout in one inflated layout, and the code switches their visibility: phone
 * number, SMS code, child selection, then a result screen. Callers set tracker, callerFragment and
 * the boolean flags from outside, and onViewCreated reads them, so they must be in place before
 * the view is created. The phone number goes to requestItekoToken, and the SMS code goes with it
 * to getChildrenList. The public registerSmartWatch takes the chosen child's contract id and ends
 * in toActivationCompleteStage. Requests run in GlobalScope coroutines on the main dispatcher,
 * with the shared loadingDialog around each IO call, and a 60-second CountDownTimer gates
 * resending the code.
 */
package ru.obbevan.geoplaner.fragment

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.terrakok.phonematter.PhoneFormat

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.adapter.ItekoChildrenListAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.IsppRegistrationDTO
import ru.obbevan.geoplaner.net.entity.ItekoChild
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.net.entity.TrackerModel
import ru.obbevan.geoplaner.net.exceptions.MoskvException
import ru.obbevan.geoplaner.utils.KeyboardUtils
import ru.obbevan.geoplaner.utils.Utils

class MoskvActivationFragment: Fragment() {

    val log = AnkoLogger(MoskvActivationFragment::class.java)
    /**
     * Resolved lazily from the Geoplaner application on first access, so it must not be read
     * before the fragment is attached to an activity; the same holds for apiClient and utils.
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

    /**
     * When this is a TrackerSettingsFragment, it is refreshed as the view is built on the menu
     * path, and its callback is invoked after a successful registration.
     */
    var callerFragment: Fragment? = null
    /**
     * Chooses what the complete-stage button does: true opens MapActivity for tracker in a new
     * task, false pops back to the tracker settings screen.
     */
    var fromObbevanActivation = false
    var smsCodeTimer: CountDownTimer? = null
    /**
     * Tracker being linked; registerSmartWatch and toActivationCompleteStage dereference it with
     * !!, so it must be set before the child selection stage is used.
     */
    var tracker: ProfileTrackerDTO? = null
    /**
     * Filled by getChildrenList and handed to the list adapter by toChildSelectionStage.
     */
    var children: List<ItekoChild>? = null
    /**
     * Read with !! by registerSmartWatch and by the complete stage, so a child must be stored here
     * before registerSmartWatch is called.
     */
    var selectedChild: ItekoChild? = null
    /**
     * Digits-only number from the phone-stage click, or the stored ISPP login phone in the
     * withoutIsppRegistration path; reused for resending the code and for registration.
     */
    var phonenumber: String? = null
    /**
     * When true, the flow ends right after the code is requested: the fragment pops itself instead
     * of showing the SMS stage.
     */
    var registrationOnly = false
    /**
     * Holds the text typed into the SMS field, or the stored ISPP token; getChildrenList and
     * registerSmartWatch both send it, and reading it throws if neither path assigned it first.
     */
    lateinit var token: String
    var alreadyReplaced = false
    /**
     * Hides the back arrow and, together with fromObbevanActivation, shows the later button; when
     * false, the calling settings fragment is refreshed instead.
     */
    var notFromMenu = false
    /**
     * Skips the phone and SMS stages and asks for the children list straight away with the phone
     * and token kept in the user profile.
     */
    var withoutIsppRegistration =false

    /**
     * Created on first show and reused by every request, so show and dismiss calls from different
     * coroutines all act on this one dialog.
     */
    val loadingDialog by lazy {
        requireActivity().indeterminateProgressDialog(message = "Пожалуйста, подождите", title = "Загрузка")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_moskv_activation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the starting stage differs between the branches; all listeners below are wired in
        // both, so the phone stage still works when getChildrenList falls back to it after stored
        // credentials are rejected.
        if(withoutIsppRegistration){
            requireView().findViewById<RelativeLayout>(R.id.moskv_activation_selection_stage).visibility = View.VISIBLE
            phonenumber = userContext.userProfile.isppLoginPhone
            userContext.userProfile.isppToken.also {
                token = it
                getChildrenList(userContext.userProfile.isppLoginPhone, it)
            }
        }else {
            requireView().findViewById<RelativeLayout>(R.id.moskv_activation_phone_number_stage).visibility =
                View.VISIBLE
            val confirmButton: Button =
                requireView().findViewById(R.id.moskv_activation_phone_number_stage_confirm)
            val phoneNumberField: EditText =
                requireView().findViewById(R.id.moskv_activation_phone_number_stage_phone_number)
            // The watcher only runs on changes, so the button state is set once here from whatever
            // text the field already holds.
            confirmButton.isEnabled = phoneNumberField.text.isNotEmpty()
        }
        // A var captured by the watcher below, which swaps it between the RU and default formatter
        // as the user types, so later edits use the new one.
        var formatter = PhoneFormat(context)
        requireView().findViewById<EditText>(R.id.moskv_activation_phone_number_stage_phone_number).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Edits to s inside this method call the watcher again, so each branch settles after
            // one more pass. Example, assuming the formatter leaves a lone 9 as is: typing 9 in an
            // empty field gets a leading plus, giving +9; at length 2 the second character is not
            // 7, so 7 is inserted, giving +79, and the RU formatter takes over.
            override fun afterTextChanged(s: Editable?) {
                val editableString = formatter.format(s.toString())

                    // Replacing only when the formatted text differs keeps the re-entered call
                    // from replacing again without end.
                    if(s.toString() != editableString){
                            s!!.replace(0, s.length, editableString)
                    }
                    // Keep a leading '+' and switch to the Russian "+7" format once
                    if(s!!.isNotEmpty() && s[0] != '+' && s.length <= 1){
                            s.insert(0, "+")
                    }
                    // alreadyReplaced is reset only when the field is emptied, so the '7' is
                    // inserted on the first such edit; after that the formatter falls back to the
                    // default region, letting the user keep a non-'7' country code.
                    if (s.isEmpty()) alreadyReplaced = false
                    if (s.isNotEmpty() && s.length == 2 && s[1] != '7'){
                        if(!alreadyReplaced) {
                            s.insert(1, "7")
                            formatter = PhoneFormat("RU", context)
                            alreadyReplaced = true
                        }else{
                            formatter = PhoneFormat(context)
                        }
                    }
                    if(s.isEmpty()) requireView().findViewById<Button>(R.id.moskv_activation_phone_number_stage_confirm).isEnabled = false
                    else requireView().findViewById<Button>(R.id.moskv_activation_phone_number_stage_confirm).isEnabled = true

            }
        })
        requireView().findViewById<Button>(R.id.moskv_activation_phone_number_stage_confirm).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
               if(!requireView().findViewById<EditText>(R.id.moskv_activation_phone_number_stage_phone_number).text.isBlank()) {
                   // Strips plus signs, spaces, parentheses and hyphens, so +7 (912) 345-67-89
                   // becomes 79123456789 before it is sent.
                   phonenumber = requireView().findViewById<EditText>(R.id.moskv_activation_phone_number_stage_phone_number).text.toString().replace(Regex("(\\+|\\ |\\(|\\)|\\-)"), "")
                   requestItekoToken(phonenumber!!)
               }
            }
        })
        requireView().findViewById<EditText>(R.id.moskv_activation_sms_stage_code).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                    // isEmpty on a nullable Editable yields Boolean?, so the null case leaves the
                    // button as it is.
                    when(s?.isEmpty()){
                        true -> requireView().findViewById<Button>(R.id.moskv_activation_sms_stage_confirm).isEnabled = false
                        false -> requireView().findViewById<Button>(R.id.moskv_activation_sms_stage_confirm).isEnabled = true
                        else -> {}
                    }
            }
        })
        requireView().findViewById<Button>(R.id.moskv_activation_sms_stage_confirm).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(!requireView().findViewById<EditText>(R.id.moskv_activation_sms_stage_code).text.isBlank()) {
                    // The code typed into the SMS field is what gets kept as token and sent with
                    // every later request.
                    token = requireView().findViewById<EditText>(R.id.moskv_activation_sms_stage_code).text.toString()
                    // The phone-stage click that led here set phonenumber, so the !! relies on
                    // that stage having run.
                    getChildrenList(phonenumber!!, token)
                    KeyboardUtils.hideKeyboard(activity)
                    requireView().findViewById<ImageView>(R.id.moskv_activation_iv_owl).visibility = View.GONE
                }
            }
        })
        requireView().findViewById<Button>(R.id.moskv_activation_complete_stage_confirm).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(fromObbevanActivation){
                    startActivity(Intent(activity, MapActivity::class.java).also {
                        // Read before the null check below, so tracker must already be set when
                        // fromObbevanActivation is true.
                        it.putExtra("trackerId", tracker!!.trackerId)
                        it.putExtra("after-activation", true)
                        // Tracker models OBBEVAN_P and OBBEVAN_P_ECO are reported with isWatches =
                        // false; every other model gets true.
                        if(tracker != null) it.putExtra("isWatches", !(listOf(TrackerModel.OBBEVAN_P, TrackerModel.OBBEVAN_P_ECO).contains(tracker!!.model)))
                        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
                else {
                    // Pops this fragment, then expects the fragment tagged trackerSettingsFragment
                    // to exist and be a TrackerSettingsFragment; the cast throws otherwise.
                    requireFragmentManager().popBackStack()
                    (requireFragmentManager().findFragmentByTag("trackerSettingsFragment") as TrackerSettingsFragment).updateData()
                }
            }
        })
        if(notFromMenu) {
            requireView().findViewById<ImageView>(R.id.moskv_activation_bar_back).visibility = View.GONE
            if(fromObbevanActivation){
                requireView().findViewById<Button>(R.id.moskv_activation_phone_number_stage_later).visibility = View.VISIBLE
            }
        }else{
            // Refreshes the calling settings screen as soon as this view is built, before any
            // activation step has run.
            if (callerFragment is TrackerSettingsFragment) {
                (callerFragment as TrackerSettingsFragment).updateData()
            }
        }
        requireView().findViewById<Button>(R.id.moskv_activation_phone_number_stage_later).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(activity, MapActivity::class.java).also {
                    // This button is shown only when notFromMenu and fromObbevanActivation are both
                    // set, which is the path where tracker is expected to be present.
                    it.putExtra("trackerId", tracker!!.trackerId)
                    it.putExtra("after-activation", true)
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
        })
        requireView().findViewById<ImageView>(R.id.moskv_activation_bar_back).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                requireFragmentManager().popBackStack()
                KeyboardUtils.hideKeyboard(activity)
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Stops the countdown so onTick/onFinish no longer call requireView() once the fragment is
        // paused; onResume starts it again.
        smsCodeTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // A countdown stopped on pause runs again (a finished one is cleared in onFinish), so the
        // resend option still comes.
        smsCodeTimer?.start()
    }

    /**
     * Reached only after the token request succeeds and registrationOnly is false.
     */
    private fun toSmsCodeStage(){
        requireView().findViewById<RelativeLayout>(R.id.moskv_activation_phone_number_stage).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.moskv_activation_sms_stage).visibility = View.VISIBLE
        // Each entry to the SMS stage replaces the running timer with a new 60-second one, so the
        // resend option is only offered after it finishes.
        smsCodeTimer?.cancel()
        smsCodeTimer = createSmsResendTimer()
        smsCodeTimer?.start()
        val confirmButton: Button = requireView().findViewById(R.id.moskv_activation_sms_stage_confirm)
        val smsCodeField: EditText = requireView().findViewById(R.id.moskv_activation_sms_stage_code)
        // The field may still hold a code from an earlier visit, so the button state is taken from
        // its current text.
        confirmButton.isEnabled = smsCodeField.text.isNotBlank()
    }

    /**
     * Follows a successful children list request, whose result children!! reads.
     */
    private fun toChildSelectionStage(){
        requireView().findViewById<RelativeLayout>(R.id.moskv_activation_sms_stage).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.moskv_activation_selection_stage).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.moskv_activation_selection_stage_children_list).adapter = ItekoChildrenListAdapter(children!!, this@MoskvActivationFragment)
    }

    /**
     * Shown with isFailed false after registerSmartWatch succeeds, or true after a MoskvException;
     * both cases read tracker and selectedChild with !! for the icon and names.
     */
    private fun toActivationCompleteStage(isFailed: Boolean){
        requireView().findViewById<RelativeLayout>(R.id.moskv_activation_selection_stage).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.moskv_activation_complete_stage).visibility = View.VISIBLE
        if(isFailed){
            requireView().findViewById<TextView>(R.id.moskv_activation_complete_stage_title).text = "OBBEVAN не были закреплены"
            requireView().findViewById<ImageView>(R.id.moskv_activation_complete_stage_icons_sync_icon).setImageResource(R.drawable.not_linked)
        }else{
            requireView().findViewById<ImageView>(R.id.moskv_activation_complete_stage_icons_sync_icon).setImageResource(R.drawable.linked)
            requireView().findViewById<TextView>(R.id.moskv_activation_complete_stage_title).text = "OBBEVAN успешно закреплены за ${selectedChild!!.firsName} ${selectedChild!!.secondName}"
        }
        requireView().findViewById<ImageView>(R.id.moskv_activation_complete_stage_icons_tracker_icon).setImageBitmap(utils.generateTrackerIcon(requireContext(), tracker!!).bitmap)
        requireView().findViewById<TextView>(R.id.moskv_activation_complete_stage_icons_tracker_name).text = tracker!!.name
        requireView().findViewById<TextView>(R.id.moskv_activation_complete_stage_icons_child_name).text = "${selectedChild!!.firsName} ${selectedChild!!.secondName}"
        // OBBEVAN_X trackers get false for the middle flag of toggleMenuItems; all other models get
        // true.
        if(activity is MapActivity) (activity as MapActivity).toggleMenuItems(true, tracker?.model != TrackerModel.OBBEVAN_X, true)
        // Refreshes the map's tracker list whatever the outcome.
        if(activity is MapActivity) {
            (activity as MapActivity).updateTrackersList()
        }
        if(!isFailed){
            // The settings callback runs only on success and only when tracker is set.
            if (callerFragment is TrackerSettingsFragment && tracker != null) (callerFragment as TrackerSettingsFragment).callback.invoke()
        }
    }

    /**
     * Returns a new timer that has not started yet; callers store it in smsCodeTimer and start it.
     */
    private fun createSmsResendTimer(): CountDownTimer{
        // 60000 ms in total, ticking every 1000 ms.
        return object : CountDownTimer(60000L, 1000L){
            override fun onFinish() {
               smsCodeTimer = null
               // Once the wait is over, turns the countdown label into a tappable resend link.
               if(requireView().findViewById<TextView>(R.id.moskv_activation_sms_stage_send_again) != null) {
                    requireView().findViewById<TextView>(R.id.moskv_activation_sms_stage_send_again).text = "Выслать код повторно"
                   requireView().findViewById<TextView>(R.id.moskv_activation_sms_stage_send_again).setOnClickListener(object : View.OnClickListener{
                       override fun onClick(v: View?) {
                           requestItekoToken(phonenumber!!)
                           // The old timer has already finished; toSmsCodeStage, once the code
                           // is sent, replaces this one, so only one is running.
                           smsCodeTimer = createSmsResendTimer()
                           smsCodeTimer?.start()
                           // Resending is disabled until the new timer finishes
                           requireView().findViewById<TextView>(R.id.moskv_activation_sms_stage_send_again).setOnClickListener(object : View.OnClickListener{
                               override fun onClick(v: View?) {

                               }
                           })
                       }
                   })

                }
            }

            /**
             * Shows the remaining time as mm:ss. At 59000 ms left, 59000/1000/60 = 0 and 59 % 60 =
             * 59, giving 00:59.
             */
            override fun onTick(millisUntilFinished: Long) {
                if(requireView().findViewById<TextView>(R.id.moskv_activation_sms_stage_send_again) != null)
                    requireView().findViewById<TextView>(R.id.moskv_activation_sms_stage_send_again).text = "Выслать код повторно через ${String.format("%1\$02d", millisUntilFinished/1000/60)}:${String.format("%1\$02d", (millisUntilFinished/1000)%60)}"
            }

        }
    }

    /**
     * Any exception from the request, network or otherwise, ends in the same not-registered
     * message and leaves the phone stage on screen.
     */
    private fun requestItekoToken(phonenumber: String){
        // The coroutine runs on the main dispatcher so it can touch views and the dialog; only the
        // network call moves to IO. GlobalScope does not cancel the coroutine when the fragment
        // goes away, so once it resumes it stops without touching the screen if that is gone.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                withContext(Dispatchers.IO) {
                    apiClient.requestItekoToken(phonenumber)
                }
                loadingDialog.dismiss()
                view ?: return@launch
                // With registrationOnly, the flow ends once the code request succeeds, without
                // showing the SMS stage.
                if(registrationOnly){
                    requireFragmentManager().popBackStack()
                }else {
                    KeyboardUtils.hideKeyboard(activity)
                    toSmsCodeStage()
                }
            } catch (e: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                // The toast is skipped when the fragment no longer has an activity.
                Toast.makeText(activity ?: return@launch, "Данный номер телефона не зарегистрирован на портале госуслуг г. Москвы", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Called after the SMS stage and also directly from onViewCreated in the
     * withoutIsppRegistration path.
     */
    private fun getChildrenList(phonenumber: String, token: String){
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                // The result is stored before the view check, so children is updated even when the
                // screen is gone.
                children = withContext(Dispatchers.IO) {
                    apiClient.getItekoChildrenList(phonenumber, token)
                }
                loadingDialog.dismiss()
                view ?: return@launch
                toChildSelectionStage()
            } catch (e: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                view ?: return@launch
                // In the stored-credentials path, a failure sends the user back to the phone stage
                // to sign in again; otherwise the SMS code is taken to be wrong.
                if(withoutIsppRegistration){
                    requireView().findViewById<RelativeLayout>(R.id.moskv_activation_selection_stage).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.moskv_activation_phone_number_stage).visibility = View.VISIBLE
                    val confirmButton: Button =
                            requireView().findViewById(R.id.moskv_activation_phone_number_stage_confirm)
                    val phoneNumberField: EditText =
                            requireView().findViewById(R.id.moskv_activation_phone_number_stage_phone_number)
                    confirmButton.isEnabled = phoneNumberField.text.isNotEmpty()
                }else
                Toast.makeText(requireActivity(), "Неверный код из СМС", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Public entry for the child selection step: tracker and selectedChild must be set and token
     * initialised beforehand. The DTO is built before the coroutine, so the MoskvException branch
     * can send it again.
     */
    fun registerSmartWatch(contractId: Long) {
        Log.i("MOSKVENOKFIX", selectedChild.toString())
        val dto: IsppRegistrationDTO = with(IsppRegistrationDTO()) {

                    this.contractID = contractId
                    this.firsName = selectedChild!!.firsName
                    this.secondName = selectedChild!!.secondName
                    this.surName = selectedChild!!.surName

                    trackerId = tracker!!.deviceId
                    trackerUid = tracker!!.trackerUID
                    login = phonenumber
                    // Inside with, a bare token names the DTO's property, so the fragment's field
                    // is reached through the qualified this.
                    token = this@MoskvActivationFragment.token

                    // Makes the DTO itself the result of with.
                    this@with
                }
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                // The three calls run in order in one block, so if binding the watch throws,
                // neither the registration nor the profile reload happens.
                withContext(Dispatchers.IO) {
                        Log.d("!!!api", tracker.toString())
                        apiClient.registerSmartWatch(
                            phonenumber!!,
                            token,
                            contractId,
                            tracker!!.trackerUID,
                            tracker!!.trackerPrintNum
                        )
                        apiClient.isppRegistration(userContext.sessionId, dto)
                        // Reloads the profile so that userContext holds the new registration
                        // before the complete stage is shown.
                        userContext.userProfile = apiClient.getProfile(userContext.sessionId)
                    }
                loadingDialog.dismiss()
                view ?: return@launch
                toActivationCompleteStage(false)
            } catch (e: Exception) {
                // An IOException only shows a retry message and leaves the selection stage on
                // screen; no stage change follows.
                if(e is IOException && isAdded){
                    Toast.makeText(requireActivity(), "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
                }else if(e is MoskvException){
                    // The watch could not be bound, but the registration data is still sent; if that
                    // fails too, the failure stage is still shown and the error logged
                    withContext(Dispatchers.IO) {
                        runCatching { apiClient.isppRegistration(userContext.sessionId, dto) }.onFailure { log.error(it.message) }
                    }
                    loadingDialog.dismiss()
                    view ?: return@launch
                    toActivationCompleteStage(true)
                    Toast.makeText(
                        requireActivity(),
                        "Возможно эти часы-телефон уже привязаны к другому ребенку.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Runs for every exception type after the branches above, including types neither
                // branch handles.
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
            }
        }
    }
}
