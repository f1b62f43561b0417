/*
 * Runs a multi-step phone login screen where one confirm button and one shared set of views serve
 * each stage, and currentStage decides how that button acts. A typed phone number is reduced to
 * digits, screened against refused prefixes and checked with the server. The server's answer sends
 * the user either to password entry or to registration by name, email, user agreement and SMS
 * code; password entry can branch to recovery and reset. Stage methods fade views in and out and
 * shrink or grow the logo, while text watchers keep confirm enabled only when the needed fields
 * have text. Network work is launched as coroutines on the main dispatcher, and a 120-second
 * countdown gates resending a code; onStop cancels it and onResume restarts it.
 */
package ru.obbevan.geoplaner.activity

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.terrakok.phonematter.PhoneFormat

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.info
import org.jetbrains.anko.selector

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.UnregisteredSupportFragment
import ru.obbevan.geoplaner.net.entity.TimeZone
import ru.obbevan.geoplaner.utils.KeyboardUtils

import splitties.toast.toast
import android.content.DialogInterface
import android.view.ViewManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.error
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textView
import ru.obbevan.geoplaner.net.exceptions.AuthException
import splitties.toast.createToast

class LoginActivity : AppCompatActivity() {

    /**
     * Stages of the flow. currentStage selects the branch taken by the confirm handler, the resend
     * listener and onResume. checkNumberBody moves PHONE_NUMBER to PASSWORD or REGISTRATION,
     * toSMSCodeInput sets SMS_CODE, and the recovery link sets PASSWORD_RECOVERY.
     */
    enum class LoginStage {
        PHONE_NUMBER, PASSWORD, REGISTRATION, SMS_CODE, PASSWORD_RECOVERY,
        PASSWORD_RESET
    }

    /**
     * Empty click handler, passed as a function reference so the resend label ignores taps while a
     * countdown runs.
     */
    object ResendNoOpListener {
        fun onClick(view: View) {}
    }

    object CancelDialogListener {
        fun onClick(di: DialogInterface, i: Int) {
            di.cancel()
        }
    }

    // ========
    //   Inner
    // ========

    internal inner class UserAgreementDialog(private val alert: AlertBuilder<*>) : (ViewManager) -> Unit {
        /**
         * Fills the given anko AlertBuilder with the agreement text in a scroll view. The positive
         * button toggles agreementAccepted, labelled as accepting while the flag is false and as
         * declining while it is true, and it sets the on-screen checkbox to the same value so flag
         * and checkbox stay in step. The negative button only closes the dialog.
         */
        override fun invoke(parent: ViewManager) {
            with(alert) {
                title = "Пользовательское соглашение"
                parent.scrollView {
                    textView {
                        padding = 10
                        setText(R.string.user_agreement)
                    }
                }
                when (agreementAccepted) {
                    false -> {
                        positiveButton("Принимаю") {
                            agreementAccepted = true
                            val userAgreementCheckBox: AppCompatCheckBox = findViewById(R.id.login_user_agreement_checkbox)
                            userAgreementCheckBox.isChecked = true
                        }
                        negativeButton("Закрыть") {}
                    }
                    true -> {
                        positiveButton("Отклонить") {
                            agreementAccepted = false
                            val userAgreementCheckBox: AppCompatCheckBox = findViewById(R.id.login_user_agreement_checkbox)
                            userAgreementCheckBox.isChecked = false
                        }
                        negativeButton("Закрыть") {}
                    }
                }
            }
        }
    }

    // Counts down until the SMS code may be requested again, then makes the resend label clickable
    private inner class SmsResendTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Attached only by onFinish, so it can fire only after a countdown has ended. SMS_CODE
         * re-sends using the stored email and phonenumber, both read with !!, so they must be set;
         * PASSWORD_RESET calls resetPassword; any other stage sends nothing but still restarts the
         * countdown.
         */
        private inner class ResendClickListener : View.OnClickListener {
            override fun onClick(v: View?) {
                when (currentStage) {
                    LoginStage.SMS_CODE ->
                        requestSmsCode(email!!, phonenumber!!)

                    LoginStage.PASSWORD_RESET ->
                        resetPassword()

                    else -> {}
                }

                // The new timer replaces the finished one in smsTimer, so onStop cancels the one
                // that is actually running.
                smsTimer = createSmsResendTimer()
                smsTimer?.start()

                // Resending stays disabled until the new timer finishes
                findViewById<TextView>(R.id.login_sms_code_resend).setOnClickListener(ResendNoOpListener::onClick)
            }
        }

        /**
         * One listener per timer, created with it and reused each time that timer finishes.
         */
        private val resendListener = ResendClickListener()

        /**
         * When the countdown ends, the label switches to the resend prompt and becomes clickable.
         */
        override fun onFinish() {
            findViewById<TextView>(R.id.login_sms_code_resend).apply {
                text = "Выслать код повторно"

                setOnClickListener(resendListener)
            }
        }

        /**
         * Shows the remaining time as two-digit minutes and seconds. With 95000 ms left, 95 / 60 =
         * 1 and 95 % 60 = 35, giving 01:35. Integer division drops partial seconds, so 999 ms
         * shows 00:00.
         */
        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.login_sms_code_resend).text =
                "Выслать код повторно через ${String.format("%1\$02d", (millisUntilFinished / 1000 / 60))}:${String.format(
                    "%1\$02d",
                    (millisUntilFinished / 1000 % 60)
                )}"
        }
    }

    val log = AnkoLogger(LoginActivity::class.java)
    var agreementAccepted = false
    var alreadyReplaced = false
    /**
     * Request code passed with the RECEIVE_SMS permission request in toRegistrationInput.
     */
    val SMS_PERMISSION_REQUEST = 1211
    /**
     * These lazy properties cast application to Geoplaner on first access and keep the result, so
     * the app's application class must be Geoplaner.
     */
    val userContext by lazy { (application as Geoplaner).userContext }
    val apiClient by lazy { (application as Geoplaner).apiClient }
    val sharedPreferences by lazy { (application as Geoplaner).sharedPreferences }
    /**
     * Digits only, after the confirm handler strips formatting. Later stages read it with !!, so
     * it must be set before password, SMS or recovery requests run.
     */
    var phonenumber: String? = null
    var password: String? = null
    /**
     * inRegistration and registered gate registerUser: while either is true, confirming in
     * SMS_CODE sends nothing.
     */
    var inRegistration = false
    var registered = false
    /**
     * email and fio are filled by the REGISTRATION branch before toSMSCodeInput reads email with
     * !!.
     */
    var email: String? = null
    var fio: String? = null
    /**
     * In SMS_CODE this holds the code typed by the user before registerUser receives it.
     */
    var code: String? = null
    /**
     * Starts at PHONE_NUMBER, so toPhoneNumberInput returns at once until another stage has been
     * entered.
     */
    var currentStage = LoginStage.PHONE_NUMBER
    /**
     * The running resend countdown, or null before any stage has started one.
     */
    var smsTimer: CountDownTimer? = null

    /**
     * Built only on first access, through anko's indeterminateProgressDialog.
     */
    val loadingDialog by lazy<ProgressDialog> {
        indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    /**
     * Wires all watchers and click handlers. setContentView must come first because the synthetic
     * view properties look the views up in that layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // A var because the phone watcher swaps it between the default formatter and the RU one.
        var formatter = PhoneFormat(this)

        login_phone_number.setSelection(0)
        login_phone_number.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Focuses the phone field and asks for the soft keyboard so typing can start at once.
        imm.showSoftInput(login_phone_number, InputMethodManager.HIDE_IMPLICIT_ONLY)

        login_phone_number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Reformats the whole text. replace runs only when the formatted text differs, so
                // once the text is already formatted, the re-entrant call caused by replace makes
                // no further change.
                val s = formatter.format(editable.toString())
                if (editable.toString() != s) {
                    editable!!.replace(0, editable.length, s)
                }
                // A lone character other than '+' gets a leading '+', so typing 9 yields +9.
                if (editable!!.isNotEmpty() && editable[0] != '+' && editable.length <= 1)
                    editable.insert(0, "+")
                // If the second character is not '7', a '7' is inserted once and the formatter
                // switches to the RU region, so "+9" becomes "+79". On a later pass with the same
                // condition, alreadyReplaced is set and the default formatter is restored instead.
                // The flag is reset in toPhoneNumberInput, toPasswordRecovery and when the field is
                // emptied.
                if (editable.isEmpty()) alreadyReplaced = false
                if (editable.isNotEmpty() && editable.length == 2 && editable[1] != '7') {
                    if (!alreadyReplaced) {
                        editable.insert(1, "7")
                        formatter = PhoneFormat("RU", this@LoginActivity)
                        alreadyReplaced = true
                    }
                    else {
                        formatter = PhoneFormat(this@LoginActivity)
                    }
                }
                // Confirm is enabled exactly when the phone field has text.
                val disabled = editable.isEmpty()
                when {
                    disabled -> login_confirm.isEnabled = false
                    !disabled -> login_confirm.isEnabled = true
                }
                // Editing the number while on a later stage sends the user back to phone input.
                // PASSWORD_RECOVERY is excluded because that stage reuses this field for the
                // recovery number.
                if (currentStage != LoginStage.PASSWORD_RECOVERY) toPhoneNumberInput()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        // A single password field: confirm follows whether it is empty.
        login_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val isEmpty = p0?.isEmpty()
                when {
                    isEmpty == true -> login_confirm.isEnabled = false
                    isEmpty == false -> login_confirm.isEnabled = true
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        // Registration needs both fields. Emptying either one disables confirm, and filling one
        // enables confirm only when the other already has text; otherwise the button keeps its
        // state.
        login_register_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val isEmpty = p0?.isEmpty()
                when {
                    isEmpty == true -> login_confirm.isEnabled = false
                    isEmpty == false -> when {
                        login_register_fio.text!!.isNotEmpty() -> login_confirm.isEnabled = true
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        login_register_fio.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val isEmpty = p0?.isEmpty()
                when {
                    isEmpty == true -> login_confirm.isEnabled = false
                    isEmpty == false -> when {
                        login_register_email.text!!.isNotEmpty() -> login_confirm.isEnabled = true
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        login_register_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val isEmpty = p0?.isEmpty()
                when {
                    isEmpty == true -> login_confirm.isEnabled = false
                    isEmpty == false -> when {
                        login_register_fio.text!!.isNotEmpty() -> login_confirm.isEnabled = true
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        // Confirm follows whether the SMS or recovery code field is empty.
        login_sms_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val isEmpty = p0?.isEmpty()
                when {
                    isEmpty == true -> login_confirm.isEnabled = false
                    isEmpty == false -> login_confirm.isEnabled = true
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        // The repeat field enables confirm only when the new password field also has text.
        login_password_repeat.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val isEmpty = p0?.isEmpty()
                when {
                    isEmpty == true -> login_confirm.isEnabled = false
                    isEmpty == false -> when {
                        login_password.text!!.isNotEmpty() -> login_confirm.isEnabled = true
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        // Tints the spinner shown during the phone number check with the light color.
        login_phone_number_progress_bar.indeterminateDrawable.setColorFilter(
            this.resources.getColor(R.color.light),
                android.graphics.PorterDuff.Mode.MULTIPLY)

        // Hides the keyboard and returns to the phone stage, clearing whatever the later stage had
        // entered.
        login_back.setOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            toPhoneNumberInput()
        }

        // The stage is set before toPasswordRecovery clears the phone field. The phone watcher
        // that fires on that clear then sees PASSWORD_RECOVERY and does not jump back to phone
        // input.
        login_recover_password.setOnClickListener {
            currentStage = LoginStage.PASSWORD_RECOVERY
            toPasswordRecovery()
        }

        login_user_agreement.setOnClickListener(AlertOnClickListener(this))

        // One handler for all stages. Each branch validates its fields, shows a toast and returns
        // on the first problem, then stores the values in fields and starts the stage's next step.
        login_confirm.setOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            when (currentStage) {
                LoginStage.PHONE_NUMBER -> {
                    val ph = login_phone_number.text.toString()
                    if (ph.isBlank()) {
                        toast("Пожалуйста, введите номер телефона.")
                        return@setOnClickListener
                    }
                    // Removes '+', spaces, parentheses and hyphens, so '+7 (912) 345-67-89'
                    // becomes '79123456789'.
                    phonenumber = ph.replace("(\\+|\\ |\\(|\\)|\\-)".toRegex(), "")
                    // Disabled so repeated taps cannot start more checks. checkNumberBody
                    // re-enables it only on failure; on success the next stage takes over the
                    // button.
                    login_confirm.isEnabled = false
                    checkNumber()
                }
                LoginStage.PASSWORD -> {
                    val ps = login_password.text.toString()
                    if (ps.isBlank()) {
                        toast("Пожалуйста, введите пароль.")
                        return@setOnClickListener
                    }
                    password = ps
                    // Both values are non-null here: phonenumber was set in PHONE_NUMBER and
                    // password was just assigned.
                    startSession(phonenumber!!, password!!)
                }
                LoginStage.REGISTRATION -> {
                    val fio = login_register_fio.text.toString()
                    val email = login_register_email.text.toString()
                    if (fio.isBlank()) {
                        toast("Пожалуйста, введите ФИО")
                        return@setOnClickListener
                    }
                    if (email.isBlank()) {
                        toast("Пожалуйста, введите Ваш email")
                        return@setOnClickListener
                    }
                    // Never true here, since both blank cases have already returned.
                    if (fio.isBlank() || email.isBlank()) return@setOnClickListener
                    // Uses the platform email pattern, so 'user@host' without a dot in the domain
                    // is refused.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        toast("Пожалуйста, введите корректный email")
                        return@setOnClickListener
                    }
                    // Without acceptance, the agreement view is clicked from code so the agreement
                    // appears instead of moving on.
                    if (!agreementAccepted) {
                        login_user_agreement.callOnClick()
                        return@setOnClickListener
                    }
                    // Assigned before toSMSCodeInput, which reads this.email with !! to request
                    // the code.
                    this.email = email
                    this.fio = fio
                    toSMSCodeInput()
                    login_confirm.isEnabled = false
                }
                LoginStage.SMS_CODE -> {
                    val code = login_sms_code.text.toString()
                    if (code.isBlank()) {
                        toast("Пожалуйста, введите код из СМС")
                        return@setOnClickListener
                    }

                    this.code = code

                    // Disabled while registration runs; registerUser may return without doing
                    // anything when a registration is already in progress or done.
                    login_confirm.isEnabled = false

                    registerUser(this.fio!!, this.phonenumber!!, this.email!!, this.code!!)
                }
                LoginStage.PASSWORD_RECOVERY -> {
                    val mob = login_phone_number.text.toString()
                    if (mob.isBlank()) {
                        toast("Пожалуйста, введите номер телефона.")
                        return@setOnClickListener
                    }
                    // The same stripping as the phone stage, applied to the recovery number.
                    phonenumber = mob.replace("(\\+|\\ |\\(|\\)|\\-)".toRegex(), "")
                    // The password field is reused for the new password in PASSWORD_RESET, so it
                    // starts empty.
                    login_password.setText("")
                    resetPassword()
                }
                LoginStage.PASSWORD_RESET -> {
                    val smscode = login_sms_code.text.toString()
                    val pass1 = login_password.text.toString()
                    val pass2 = login_password_repeat.text.toString()

                    // Checks run in order and stop at the first failure: code, both passwords,
                    // equality, then at least 6 characters. So 'abc12' typed twice passes the
                    // match check and fails only on length.
                    if (smscode.isBlank()) {
                        toast("Пожалуйста, введите код восстановления.")
                        return@setOnClickListener
                    }
                    if (pass1.isBlank()) {
                        toast("Пожалуйста, введите новый пароль.")
                        return@setOnClickListener
                    }
                    if (pass2.isBlank()) {
                        toast("Пожалуйста, повторите пароль.")
                        return@setOnClickListener
                    }
                    if (pass1 != pass2) {
                        toast("Введённые пароли не совпадают.")
                        return@setOnClickListener
                    }
                    if (pass1.length < 6) {
                        toast("Пароль должен содержать от 6 символов.")
                        return@setOnClickListener
                    }
                    // The recovery code is kept in the code field for SetNewPasswordCoroutine to read.
                    code = smscode
                    setNewPassword(pass1)
                }
            }
        }
        // Any back stack change restores the confirm button that the support fragment hid.
        supportFragmentManager.addOnBackStackChangedListener {
            onFragmentManagerBackstackChanged()
        }
        // Hides the keyboard, hides confirm and adds the support fragment on top of the form.
        // Adding it to the back stack lets back pop it, which brings confirm back through the
        // listener above.
        login_support.setOnClickListener {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            login_confirm.visibility = View.GONE
            supportFragmentManager.beginTransaction()
                    .add(R.id.login_fragment_container,
                            Fragment.instantiate(this, UnregisteredSupportFragment::class.java.name))
                    .addToBackStack(null).commit()
        }
    }

    /**
     * Runs on both push and pop, so confirm is also made visible when the support fragment is
     * added; only the click handler above hides it.
     */
    private fun onFragmentManagerBackstackChanged() {
        if (login_confirm.visibility != View.VISIBLE) login_confirm.visibility = View.VISIBLE
    }

    /**
     * Wraps the base context with ViewPump so view inflation goes through its interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Shrinks the logo, shows the password field, recovery link and back link, and hides the phone
     * views. It then focuses the password field and asks for the keyboard.
     */
    internal fun toPasswordInput() {
        smallLogo()
        login_text_view.text = "Введите пароль."
        animateViewAppear(login_text_view)
        animateViewAppear(login_password)
        animateViewAppear(login_recover_password)
        animateViewAppear(login_back)
        animateViewDisappearance(login_phone_number_tutorial)
        animateViewDisappearance(login_ph_tutorial_text)
        animateViewDisappearance(login_phone_number)
        login_password.setSelection(0)
        login_password.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(login_password, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Asks for RECEIVE_SMS when it is not granted. The registration fields are shown either way,
     * without waiting for the user's answer.
     */
    internal fun toRegistrationInput() {
        smallLogo()
        login_text_view.text = "Укажите имя и почту для регистрации."
        animateViewAppear(login_text_view)
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECEIVE_SMS),
                    SMS_PERMISSION_REQUEST)
        }
        animateViewAppear(login_register_email)
        animateViewAppear(login_register_fio)
        animateViewAppear(login_user_agreement)
        animateViewAppear(login_back)
        animateViewDisappearance(login_phone_number_tutorial)
        animateViewDisappearance(login_ph_tutorial_text)
        animateViewDisappearance(login_phone_number)
    }

    /**
     * Returns everything to the phone step. The early return makes repeated calls harmless, which
     * the phone watcher relies on since it calls this on every edit. It clears the other fields
     * and resets the agreement flag and checkbox, and it fades out only views that are still
     * VISIBLE.
     */
    internal fun toPhoneNumberInput() {
        if (currentStage == LoginStage.PHONE_NUMBER) return
        currentStage = LoginStage.PHONE_NUMBER
        alreadyReplaced = false
        // bigLogo grows from half of bigLogoHeight, the value smallLogo recorded.
        bigLogo()
        animateViewDisappearance(login_back)
        // Clearing these fields fires their watchers, which can disable confirm; the last line of
        // this method re-enables it when a number is present.
        login_password.setText("")
        login_register_fio.setText("")
        login_register_email.setText("")
        login_sms_code.setText("")
        login_password_repeat.setText("")
        agreementAccepted = false
        login_user_agreement_checkbox.isChecked = false
        if (login_password.visibility == View.VISIBLE) {
            animateViewDisappearance(login_password)
        }
        if (login_recover_password.visibility == View.VISIBLE) {
            animateViewDisappearance(login_recover_password)
        }
        if (login_register_fio.visibility == View.VISIBLE) {
            animateViewDisappearance(login_register_fio)
        }
        if (login_register_email.visibility == View.VISIBLE) {
            animateViewDisappearance(login_register_email)
        }
        if (login_user_agreement.visibility == View.VISIBLE) {
            animateViewDisappearance(login_user_agreement)
        }
        if (login_text_view.visibility == View.VISIBLE) {
            animateViewDisappearance(login_text_view)
            login_text_view.text = ""
        }
        if (login_sms_code_layout.visibility == View.VISIBLE) {
            animateViewDisappearance(login_sms_code_layout)
        }
        if (login_password_repeat.visibility == View.VISIBLE) {
            animateViewDisappearance(login_password_repeat)
        }
        if (login_phone_number.visibility != View.VISIBLE) {
            animateViewAppear(login_phone_number)
        }
        if (login_phone_number_tutorial.visibility != View.VISIBLE) {
            animateViewAppear(login_phone_number_tutorial)
            animateViewAppear(login_ph_tutorial_text)
        }
        if (login_phone_number.text!!.isNotEmpty()) login_confirm.isEnabled = true
    }

    /**
     * Sets SMS_CODE, swaps the registration views for the code input, and requests the code with
     * email and phonenumber, which must both be set. It then starts the 120-second countdown
     * before resending is allowed.
     */
    private fun toSMSCodeInput() {
        currentStage = LoginStage.SMS_CODE
        animateViewDisappearance(login_phone_number)
        animateViewDisappearance(login_register_fio)
        animateViewDisappearance(login_register_email)
        animateViewDisappearance(login_user_agreement)
        animateViewDisappearance(login_phone_number_tutorial)
        animateViewDisappearance(login_ph_tutorial_text)
        login_text_view.text = "Введите код подтверждения"

        requestSmsCode(email!!, phonenumber!!)

        smsTimer = createSmsResendTimer()
        smsTimer?.start()
        animateViewAppear(login_back)
        animateViewAppear(login_sms_code_layout)
    }

    /**
     * Lists the TimeZone entries by displayName in enum order; ToRegistrationCompleteListener
     * handles the pick.
     */
    internal fun toRegistrationComplete() {
        selector("Укажите Ваш часовой пояс",
                TimeZone.values().map { it.displayName },
                ToRegistrationCompleteListener(this))
    }

    /**
     * Hides the password views and reuses the phone field for the recovery number, clearing it.
     * alreadyReplaced is reset so the automatic +7 insertion works again for the new number.
     */
    private fun toPasswordRecovery() {
        animateViewDisappearance(login_password)
        animateViewDisappearance(login_recover_password)
        animateViewDisappearance(login_phone_number_tutorial)
        animateViewDisappearance(login_ph_tutorial_text)
        alreadyReplaced = false
        login_text_view.text = "Введите номер для которого требуется восстановление пароля."
        animateViewAppear(login_text_view)
        animateViewAppear(login_phone_number)
        login_phone_number.text!!.clear()
    }

    /**
     * Shows the code, new password and repeat fields under the sent-code message, and starts the
     * resend countdown.
     */
    internal fun toPasswordReset() {
        animateViewDisappearance(login_phone_number)
        animateViewDisappearance(login_phone_number_tutorial)
        animateViewDisappearance(login_ph_tutorial_text)
        login_text_view.text = "Вам отправлен код восстановления. Введите код " +
                "восстановления и новый пароль."
        animateViewAppear(login_text_view)
        smsTimer = createSmsResendTimer()
        smsTimer?.start()
        animateViewAppear(login_sms_code_layout)
        animateViewAppear(login_password)
        animateViewAppear(login_password_repeat)
    }

    /**
     * Starts from alpha 0 so the fade always runs the full 0 to 1 over 300 ms, even for a view
     * that was already visible.
     */
    private fun animateViewAppear(view: View) {
        view.visibility = View.INVISIBLE
        view.alpha = 0.0F
        view.visibility = View.VISIBLE
        view.animate().alpha(1.0F).setDuration(300L)
    }

    /**
     * Visibility becomes GONE at once, so later visibility checks, such as those in
     * toPhoneNumberInput, already treat the view as hidden.
     */
    private fun animateViewDisappearance(view: View) {
        view.animate().alpha(0.0F).setDuration(300L)
        view.visibility = View.GONE
    }

    /**
     * Height of the full-size logo, read from measuredHeight on the first smallLogo call and
     * reused after that, so every shrink and grow moves between the same two sizes. Zero means it
     * has not been measured yet.
     */
    var bigLogoHeight = 0
    /**
     * Halves the logo height and moves its top margin from 40 dp to 15 dp, both linear over 300
     * ms. A 400 px logo goes to 200 px; integer division makes 401 px go to 200 px as well.
     */
    private fun smallLogo() {
        if (bigLogoHeight == 0) bigLogoHeight = login_logo.measuredHeight
        val animator = ValueAnimator.ofInt(bigLogoHeight, bigLogoHeight / 2)
                .setDuration(300L)
        animator.addUpdateListener {
            login_logo.layoutParams.apply {
                height = it.animatedValue as Int
            }
            login_logo.requestLayout()
        }
        val animator2 = ValueAnimator.ofInt(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40.0F, resources.displayMetrics).toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                15.0F, resources.displayMetrics).toInt()
        ).setDuration(300L)
        // Writes the margin back through layoutParams and requests layout on each frame so the
        // change is drawn.
        animator2.addUpdateListener {
            (login_logo.layoutParams as RelativeLayout.LayoutParams).apply {
                topMargin = it.animatedValue as Int
            }.let {
                login_logo.layoutParams = it
            }
            login_logo.requestLayout()
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animator, animator2)
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.start()
    }

    /**
     * Reverse of smallLogo: height goes from half of bigLogoHeight back to bigLogoHeight, and the
     * top margin from 15 dp to 40 dp, over the same 300 ms linear timing.
     */
    private fun bigLogo() {
        val animator = ValueAnimator.ofInt(bigLogoHeight / 2, bigLogoHeight)
                .setDuration(300L)
        animator.addUpdateListener {
            login_logo.layoutParams.apply {
                height = it.animatedValue as Int
            }
            login_logo.requestLayout()
        }
        val animator2 = ValueAnimator.ofInt(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                15.0F, resources.displayMetrics).toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40.0F, resources.displayMetrics).toInt()
        ).setDuration(300L)
        animator2.addUpdateListener {
            (login_logo.layoutParams as RelativeLayout.LayoutParams).apply {
                topMargin = it.animatedValue as Int
            }.let {
                login_logo.layoutParams = it
            }
            login_logo.requestLayout()
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animator, animator2)
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.start()
    }

    /**
     * Each call builds a new, unstarted timer; callers store it in smsTimer and then start it.
     */
    internal fun createSmsResendTimer(): CountDownTimer? {
        // The timer lasts 120 seconds with one tick per second; when it ends the resend label
        // becomes clickable.
        return SmsResendTimer(120000L, 1000L)
    }

    private fun startSession(phoneNumber: String, password: String) {
        // Network work runs in StartSessionCoroutine on the main dispatcher so it can update views
        // directly.
        GlobalScope.launch(Dispatchers.Main) {
            StartSessionCoroutine(this@LoginActivity, phoneNumber, password)()
        }
    }

    /**
     * Logs the number, then either refuses it with a toast or starts the server check.
     */
    private fun checkNumber() {
        log.info { phonenumber?.toString() ?: "null" }
        // Refuses numbers of the form 7 or 8, then 80, then 1 to 9, and any number starting with
        // 78. For '78012345678' the first branch's pattern matches and the toast quotes '7801';
        // '7812345' matches only the '78' pattern. Because the first pattern is tested first, it
        // decides the message whenever both match.
        if (!phonenumber!!.matches(Regex("^[78]80[1-9].*")) &&
                !phonenumber!!.matches(Regex("^78.*"))) {
            GlobalScope.launch(Dispatchers.Main) {
                checkNumberBody()
            }
        } else if (phonenumber?.matches(Regex("^[78]80[1-9].*")) == true) {
            toast("Номера, начинающиеся на ${Regex("^[78]80[1-9]").find(phonenumber!!)!!.value}, недопустимы.")
        } else if (phonenumber?.matches(Regex("^78.*")) == true) {
            toast("Номера, начинающиеся на +78 недопустимы.")
        }
    }

    // Asks the server whether the entered phone number still has to be registered
    private fun checkNumberBody() {
        // Shows the spinner, asks the server on the IO dispatcher, and back on the main thread
        // hides the spinner. A true answer leads to registration and false to password entry.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                findViewById<ProgressBar>(R.id.login_phone_number_progress_bar).visibility = View.VISIBLE
                val needsRegistration = withContext(Dispatchers.IO) {
                    apiClient.checkPhoneNumber(phonenumber!!)
                }
                if (needsRegistration) {
                    findViewById<ProgressBar>(R.id.login_phone_number_progress_bar).visibility = View.GONE
                    currentStage = LoginStage.REGISTRATION
                    toRegistrationInput()
                } else {
                    findViewById<ProgressBar>(R.id.login_phone_number_progress_bar).visibility = View.GONE
                    currentStage = LoginStage.PASSWORD
                    toPasswordInput()
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())
                findViewById<ProgressBar>(R.id.login_phone_number_progress_bar).visibility = View.GONE
                findViewById<Button>(R.id.login_confirm).isEnabled = true
                if (e is IOException) {
                    createToast(
                        "Произошла ошибка. Пожалуйста, попробуйте авторизоваться повторно через некоторое время или обратитесь в поддержку.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (e is AuthException) {
                    createToast(
                        "В базе не найдено указанных Вами данных. Пожалуйста, проверьте правильность введённых Вами данных.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                log.error("Login error: ${e.message}")
            }
        }
    }

    /**
     * Starts requestSmsCodeInBackground on the main dispatcher; this is also used by the resend
     * listener.
     */
    internal fun requestSmsCode(email: String, phonenumber: String) {
        GlobalScope.launch(Dispatchers.Main) {
            requestSmsCodeInBackground(email, phonenumber)
        }
    }

    /**
     * Returns silently while a registration is in progress or already done, so repeated confirms
     * start at most one background registration.
     */
    private fun registerUser(fio: String, phoneNumber: String, email: String, userCode: String) {
        if (inRegistration || registered) {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            registerUserInBackground(fio, phoneNumber, email, userCode)
        }
    }

    internal fun resetPassword() {
        GlobalScope.launch(Dispatchers.Main) {
            resetPasswordInBackground()
        }
    }

    /**
     * Starts the new-password request; the recovery code is read from the code field, which the
     * confirm handler sets first.
     */
    private fun setNewPassword(newPassword: String) {
        GlobalScope.launch(Dispatchers.Main) {
            SetNewPasswordCoroutine(this@LoginActivity, newPassword)()
        }
    }

    /**
     * Saves the session id in userContext, shows the OperativeModDialog alert, and stores the
     * current phonenumber and password on the Geoplaner application.
     */
    internal fun toOperativeMod(sessionId: String) {
        userContext.sessionId = sessionId
        alert(OperativeModDialog(this)).show()
        (application as Geoplaner).let {
            it.login = phonenumber
            it.password = password
        }
    }

    /**
     * Back first closes the support fragment and returns to phone input. On the phone stage it
     * asks before finishing the activity, and on any other stage it returns to phone input.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            KeyboardUtils.hideKeyboard(this)
            toPhoneNumberInput()
        } else if (currentStage == LoginStage.PHONE_NUMBER) {
            val builder = AlertDialog.Builder(this)
            // The dialog is not cancelable, so only its two buttons close it.
            builder.setMessage("Вы действительно хотите выйти ?")
                    .setCancelable(false)
                    .setPositiveButton("Выйти", { dialog, id ->
                        this@LoginActivity.finish()
                    })
                    .setNegativeButton("Отмена", { dialog, id ->
                        dialog.cancel()
                    })
            val alert = builder.create()
            alert.setTitle("Выход")
            alert.show()
        }
        else toPhoneNumberInput()
    }

    /**
     * Stops the countdown while the activity is not visible; onResume starts a new one.
     */
    override fun onStop() {
        super.onStop()
        smsTimer?.cancel()
    }

    /**
     * In the code stages, a full 120-second countdown starts again after each resume, replacing
     * the one onStop cancelled.
     */
    override fun onResume() {
        super.onResume()
        when (currentStage) {
            LoginStage.SMS_CODE, LoginStage.PASSWORD_RESET -> {
                smsTimer = createSmsResendTimer()
                smsTimer?.start()
            }
            else -> Unit
        }
    }

}
