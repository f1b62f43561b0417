/*
 * Collects a phone number for another tracker, formats it while it is typed, warns about SMS
 * charges and then asks the server to register that tracker. The next button's click handler
 * strips the number down to digits and stores it in number, and activateOtherTracker reads it
 * later. After the API call succeeds, the user profile is reloaded through the host
 * ActivationActivity, and toActivationRequestSent swaps the input views for a confirmation view.
 * currentStage ties the button handler to that switch, and the done button then opens MapActivity
 * as a fresh task.
 */
package ru.obbevan.geoplaner.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.terrakok.phonematter.PhoneFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.intentFor

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.ActivationActivity
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient

import splitties.init.appCtx
import splitties.toast.createToast

class OtherTrackerActivationFragment : Fragment() {

    /**
     * Holds only digits after the next button strips punctuation, and stays null until the first
     * tap.
     */
    private var number: String? = null

    val log = AnkoLogger(OtherTrackerActivationFragment::class.java)

    /**
     * Both lazies resolve on first use and go through requireActivity, so they must not be touched
     * before the fragment is attached.
     */
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }

    /**
     * The next button acts only in PHONE_NUMBER. toActivationRequestSent moves the fragment to
     * REQUEST_SENT, and no code here moves it back.
     */
    private var currentStage: OtherTrackerActivationStage = OtherTrackerActivationStage.PHONE_NUMBER
    private enum class OtherTrackerActivationStage { PHONE_NUMBER, REQUEST_SENT }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_other_tracker_activation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.activation_other_next).setOnClickListener {
            when (currentStage) {
                OtherTrackerActivationStage.PHONE_NUMBER -> {
                    val phoneNumberView = view.findViewById<AppCompatEditText>(R.id.activation_other_number)
                    // Removes plus signs, spaces, parentheses and hyphens, so "+7 (912) 345-67-89"
                    // becomes "79123456789".
                    number = phoneNumberView.text.toString().replace("(\\+|\\ |\\(|\\)|\\-)".toRegex(), "")
                    requireActivity().alert(
                        message = "Во время активации вашими часами будет отправлено два смс-сообщения, за которые может взиматься плата в соответствии с тарифом сотового оператора.",
                        title = null) {
                        // Only the positive button starts activation. The negative button just
                        // closes the dialog.
                        positiveButton("Продолжить") { activateOtherTracker() }
                        negativeButton("Отказаться") { }
                    }.show()
                }
                else -> {}
            }
        }

        view.findViewById<Button>(R.id.activation_other_done).setOnClickListener {
            // CLEAR_TASK, which holds only together with NEW_TASK, leaves MapActivity as the only
            // screen, so Back does not return to the activation flow.
            startActivity(requireActivity().intentFor<MapActivity>().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
        }

        // The watcher closure captures this flag, so it keeps its value across edits until the
        // field becomes empty.
        var alreadyReplaced = false

        var format = PhoneFormat(context)
        view.findViewById<AppCompatEditText>(R.id.activation_other_number).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Changing s inside afterTextChanged calls this method again. The equality check
                // stops that loop once the text already matches the formatter's output.
                val newText = format.format(s.toString())
                val allowed = s.toString() == newText

                if (!allowed) {
                    s!!.replace(0, s.length, newText)
                }
                // A lone non-plus character gets a leading plus, so typing "9" gives "+9".
                if (s!!.isNotEmpty() && s[0] != '+' && s.length <= 1) {
                    s.insert(0, "+")
                }
                // Если после "+" введена не семёрка, один раз подставляем код России
                // (снова после очистки поля)
                if (s.isEmpty()) alreadyReplaced = false
                // With "+9", the first time this runs inserts a 7 to give "+79" and switches to RU
                // formatting. If "+9" appears again without the field being cleared, the default
                // formatter is used and no 7 is added.
                if (s.isNotEmpty() && s.length == 2) {
                    if (s[1] != '7') {
                        if (!alreadyReplaced) {
                            s.insert(1, "7")
                            format = PhoneFormat("RU", context)
                            alreadyReplaced = true
                        } else {
                            format = PhoneFormat(context)
                        }
                    }
                }

                // The field only needs to be non-empty. Blank numbers are caught again in
                // activateOtherTracker.
                view.findViewById<Button>(R.id.activation_other_next).isEnabled =
                    s.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Runs only after the API call and profile reload succeed. It hides the input-stage views and
     * shows the finish image, the in-activation text and the done button.
     */
    private fun toActivationRequestSent() {
        animateViewDisappear(view!!.findViewById(R.id.activation_other_number))
        animateViewDisappear(view!!.findViewById(R.id.activation_other_text))
        animateViewDisappear(view!!.findViewById(R.id.activation_other_info_text))
        animateViewDisappear(view!!.findViewById(R.id.activation_other_logo))
        animateViewDisappear(view!!.findViewById(R.id.activation_other_next))

        currentStage = OtherTrackerActivationStage.REQUEST_SENT

        view!!.findViewById<ImageView>(R.id.activation_other_finish_image).apply {
            visibility = View.VISIBLE
        }
        view!!.findViewById<TextView>(R.id.activation_other_info_text_in_activation).apply {
            visibility = View.VISIBLE
        }
        view!!.findViewById<Button>(R.id.activation_other_done).apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Starts a 300 ms fade to transparent and sets the view to GONE.
     */
    private fun animateViewDisappear(view: View) {
        view.animate().alpha(0f).apply {
            duration = 300
        }
        view.visibility = View.GONE
    }

    private fun animateViewAppear(view: View) {
        view.apply {
            visibility = View.INVISIBLE
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(0f).duration = 300
        }
    }

    /**
     * Created once on first use and reused for every retry. It is shown and dismissed in
     * activateOtherTracker.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите",
            "Загрузка")
    }

    /**
     * The launch uses the Main dispatcher, so the dialog, the profile cast and the view changes
     * run on the UI thread, and only the server call moves to IO.
     */
    private fun activateOtherTracker() {
        if (number.isNullOrBlank()) {
            (context ?: appCtx).createToast(
                "Пожалуйста, введите номер телефона.", Toast.LENGTH_SHORT).show()
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                withContext(Dispatchers.IO) {
                    // number was checked for null and blank above before this block was reached.
                    apiClient.addNewOtherTracker(userContext.sessionId, number!!)
                }

                // Сразу же обновляем профиль
                userContext.userProfile = (activity as ActivationActivity).getProfile()

                loadingDialog.dismiss()

                toActivationRequestSent()
            }
            catch (e: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                // Any IllegalArgumentException from the try block is reported as an
                // already-activated number. Every other exception is logged and gets a generic
                // retry message. The appCtx fallback lets the toast show even if the fragment has
                // detached.
                if (e is IllegalArgumentException) {
                    (context ?: appCtx).createToast("Часы-телефон с данным номером телефона были активированы ранее.", Toast.LENGTH_SHORT).show()
                }
                else {
                    log.error(e.message)
                    (context ?: appCtx).createToast("Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
