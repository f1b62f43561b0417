package ru.obbevan.geoplaner.activity

import android.content.DialogInterface
import android.os.CountDownTimer
import android.view.View
import android.view.ViewManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.error
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textView
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.exceptions.AuthException
import splitties.toast.createToast

class LoginActivity : AppCompatActivity() {
  // ============
  //   Constants
  // ============

  @Suppress("unused")
  enum class LoginStage {
    NO_STAGE,
    PHONE_NUMBER,
    PASSWORD,
    REGISTRATION,
    PASSWORD_RECOVERY,
    PASSWORD_RESET,
    SMS_CODE
  }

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

  private inner class UserAgreementDialog(private val alert: AlertBuilder<*>) : (ViewManager) -> Unit {
    override fun invoke(parent: ViewManager) {
      with(alert) {
        title = "Пользовательское соглашение"
        parent.scrollView {
          textView {
            padding = 10
            setText(R.string.user_agreement)
          }
        }
        // The buttons depend on the current state: unaccepted offers accept, accepted offers
        // withdraw, and both keep the checkbox in step with the flag.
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
    private inner class resendClickListener : View.OnClickListener {
      override fun onClick(v: View?) {
        // Only the SMS code and password reset stages send anything; in any other stage a click
        // still restarts the timer.
        when (currentStage) {
          LoginStage.SMS_CODE ->
            requestSmsCode(email!!, phonenumber!!)

          LoginStage.PASSWORD_RESET ->
            resetPassword()

          else -> {}
        }

        // A fresh timer replaces the finished one, so each resend restarts the full countdown
        // before the label becomes clickable again.
        smsTimer = createSmsResendTimer()
        smsTimer?.start()

        // Resending stays disabled until the new timer finishes
        findViewById<TextView>(R.id.login_sms_code_resend).setOnClickListener(ResendNoOpListener::onClick)
      }
    }

    private val resendListener = resendClickListener()

    override fun onFinish() {
      findViewById<TextView>(R.id.login_sms_code_resend).apply {
        text = "Выслать код повторно"

        // One listener instance is created per timer and reused each time the countdown ends.
        setOnClickListener(resendListener)
      }
    }

    override fun onTick(millisUntilFinished: Long) {
      findViewById<TextView>(R.id.login_sms_code_resend).text =
        "Выслать код повторно через ${String.format("%1\$02d", (millisUntilFinished / 1000 / 60))}:${String.format(
          "%1\$02d",
          (millisUntilFinished / 1000 % 60)
        )}"
    }
  }

  // ================
  //   Helper values
  // ================

  var agreementAccepted = false
  var currentStage: LoginStage = LoginStage.NO_STAGE
  var phonenumber: String? = null
  var email: String? = null
  var smsTimer: CountDownTimer? = null

  // Asks the server whether the entered phone number still has to be registered
  private fun checkNumber() {
    // Runs on the main dispatcher so the views can be touched directly, with only the network call
    // moved to the IO dispatcher.
    GlobalScope.launch(Dispatchers.Main) {
      try {
        findViewById<ProgressBar>(R.id.login_phone_number_progress_bar).visibility = View.VISIBLE
        val needsRegistration = withContext(Dispatchers.IO) {
          // Throws if no phone number has been stored before this is called; that error lands in
          // the catch below.
          apiClient.checkPhoneNumber(phonenumber!!)
        }
        if (needsRegistration) {
          findViewById<ProgressBar>(R.id.login_phone_number_progress_bar).visibility = View.GONE
          // The stage is set before switching screens so later handlers see the new stage.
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
        // Re-enabling the confirm button lets the user retry after any failure.
        findViewById<Button>(R.id.login_confirm).isEnabled = true
        // Only network and auth failures show a toast; every other exception is logged without
        // telling the user.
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
}
