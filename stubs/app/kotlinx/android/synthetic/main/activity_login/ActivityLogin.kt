// Stub: stands in for the Kotlin Android Extensions synthetic accessors of layout activity_login
// (kotlinx.android.synthetic.main.activity_login.*). The old compiler plugin that generated them
// does not exist for Kotlin 2, so each view the app uses by its bare id is an Activity extension
// property calling findViewById.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import ru.obbevan.geoplaner.R

/**
 * Each read calls findViewById again and caches nothing, unlike the plugin's Activity accessors,
 * which keep found views in a per-Activity cache. A view missing from the layout throws
 * NullPointerException here, while the plugin's platform-typed accessors give null.
 */
val Activity.login_back: View get() = findViewById<View>(R.id.login_back)
val Activity.login_confirm: Button get() = findViewById<Button>(R.id.login_confirm)
val Activity.login_logo: ImageView get() = findViewById<ImageView>(R.id.login_logo)
val Activity.login_password: EditText get() = findViewById<EditText>(R.id.login_password)
val Activity.login_password_repeat: EditText get() = findViewById<EditText>(R.id.login_password_repeat)
val Activity.login_ph_tutorial_text: TextView get() = findViewById<TextView>(R.id.login_ph_tutorial_text)
val Activity.login_phone_number: EditText get() = findViewById<EditText>(R.id.login_phone_number)
val Activity.login_phone_number_progress_bar: ProgressBar get() = findViewById<ProgressBar>(R.id.login_phone_number_progress_bar)
val Activity.login_phone_number_tutorial: View get() = findViewById<View>(R.id.login_phone_number_tutorial)
val Activity.login_recover_password: View get() = findViewById<View>(R.id.login_recover_password)
val Activity.login_register_email: EditText get() = findViewById<EditText>(R.id.login_register_email)
val Activity.login_register_fio: EditText get() = findViewById<EditText>(R.id.login_register_fio)
val Activity.login_sms_code: EditText get() = findViewById<EditText>(R.id.login_sms_code)
val Activity.login_sms_code_layout: View get() = findViewById<View>(R.id.login_sms_code_layout)
val Activity.login_support: View get() = findViewById<View>(R.id.login_support)
val Activity.login_text_view: TextView get() = findViewById<TextView>(R.id.login_text_view)
val Activity.login_user_agreement: View get() = findViewById<View>(R.id.login_user_agreement)
val Activity.login_user_agreement_checkbox: AppCompatCheckBox get() = findViewById<AppCompatCheckBox>(R.id.login_user_agreement_checkbox)
