/*
 * Drives the login screen end to end against the test server. The flows covered are: registering
 * an unknown number with an SMS code and a time zone, logging in a known number by password with
 * autologin, recovering a password, asking support before login, and exiting on back. Each test
 * starts through login(), then feeds views with type, click and enterPhone, and waits on
 * currentStage, toasts or alerts. Results are checked in three places: the activity reached next,
 * the saved preferences, and the server's stored profile and request log. The log check confirms
 * that passwords and codes stay out of request URLs.
 */
package ru.obbevan.geoplaner.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.TimeZone

class LoginTest : AppTest() {

    /**
     * first_launch is written false before MainActivity starts, so the next screen is expected to
     * be LoginActivity; the cast fails the test if another activity follows.
     */
    private fun login(): LoginActivity {
        app.sharedPreferences.edit().putBoolean("first_launch", false).apply()
        return follow(launch(MainActivity::class.java)) as LoginActivity
    }

    private fun LoginActivity.enterPhone(phone: String, stage: LoginActivity.LoginStage) {
        // append keeps what the field already holds, such as a restored prefix, and adds one
        // character per call, so the field sees the number as it would be keyed in.
        phone.forEach { findViewById<EditText>(R.id.login_phone_number).append("$it") }
        click(R.id.login_confirm)
        // Blocks until the activity reaches the expected stage, e.g. REGISTRATION for a new number
        // or PASSWORD for a seeded one.
        waitUntil("stage $stage") { currentStage == stage }
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private fun visible(activity: LoginActivity, id: Int) = activity.view(id).visibility == View.VISIBLE

    /** Whether the server's access log shows [param] in the URL of a [path] request. */
    private fun inUrl(path: String, param: String) = server.requestUris().any { it.startsWith("/$path?") && "$param=" in it }

    @Test
    fun unknownNumberRegistersWithSmsCodeAndTimeZoneThenOpensTheMap() {
        // A fresh number the server does not know, so confirming it leads to REGISTRATION.
        val phone = newPhone()
        val login = login()
        login.enterPhone(phone, LoginActivity.LoginStage.REGISTRATION)
        // On the registration stage the name field shows and the phone tutorial text is hidden.
        assertTrue(visible(login, R.id.login_register_fio))
        assertFalse(visible(login, R.id.login_ph_tutorial_text))

        login.type(R.id.login_register_fio, "Петров Пётр")
        // A malformed email is refused by a toast, and no dialog opens yet.
        login.type(R.id.login_register_email, "not-an-email")
        login.click(R.id.login_confirm)
        assertEquals("Пожалуйста, введите корректный email", latestToast())

        login.type(R.id.login_register_email, "petrov@example.com")
        login.click(R.id.login_confirm)
        // Well-formed data first brings up the agreement; the stage stays REGISTRATION while it is
        // open.
        val agreement = alertTitled("Пользовательское соглашение")
        assertEquals(LoginActivity.LoginStage.REGISTRATION, login.currentStage)
        agreement.press(DialogInterface.BUTTON_POSITIVE)
        // Accepting the agreement ticks its checkbox, which lets the next confirm go through.
        assertTrue(login.findViewById<AppCompatCheckBox>(R.id.login_user_agreement_checkbox).isChecked)

        // With the box ticked, confirm moves straight to SMS_CODE; the code reaches the server
        // asynchronously, hence the wait below.
        login.click(R.id.login_confirm)
        assertEquals(LoginActivity.LoginStage.SMS_CODE, login.currentStage)
        waitUntil("SMS code") { server.lastSmsCode(phone) != null }
        // Prefixing 0000 makes a longer string that cannot match the sent code, e.g. 1234 becomes
        // 00001234, so the wrong-code toast must appear.
        login.type(R.id.login_sms_code, "0000" + server.lastSmsCode(phone))
        login.click(R.id.login_confirm)
        waitUntil("wrong code toast") { latestToast() == "Неправильный код из SMS" }

        login.type(R.id.login_sms_code, server.lastSmsCode(phone))
        login.click(R.id.login_confirm)
        // The correct code opens the time-zone list; item 2 must end up as TimeZone.values()[2] in
        // the server profile.
        val zones = alertTitled("Укажите Ваш часовой пояс")
        shadowOf(zones).clickOnItem(2)
        // Autologin is declined here, so the saved password is expected to stay null.
        alertTitled("Входить автоматически?").press(DialogInterface.BUTTON_NEGATIVE)

        assertTrue(follow(login) is MapActivity)
        assertEquals(TimeZone.values()[2].name, server.profile(phone).get("timeZone").asString)
        assertEquals("Петров Пётр", server.profile(phone).get("fio").asString)
        assertNull(app.sharedPreferences.getString("login-password", null))
        // The registerUser request must not carry the password as a pass parameter in its URL.
        assertFalse(inUrl("profile/registerUser", "pass"))
    }

    @Test
    fun knownNumberLogsInWithPasswordAndAutologinSkipsLoginNextTime() {
        val phone = newPhone()
        // Seeding the account with password secret1 makes the number known, so phone entry leads
        // to PASSWORD.
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val login = login()
        // After a cleared field the "+7" is put in front again; the number is typed without its 7.
        login.type(R.id.login_phone_number, "5")
        login.type(R.id.login_phone_number, "")
        // drop(1) removes the leading 7 that the field puts back itself; if newPhone gave
        // 79001234567, 9001234567 is typed.
        login.enterPhone(phone.drop(1), LoginActivity.LoginStage.PASSWORD)

        login.type(R.id.login_password, "wrong")
        login.click(R.id.login_confirm)
        // Only the start of the refusal text is matched, so anything the app appends after it does
        // not matter.
        waitUntil("refusal toast") { latestToast()?.startsWith("В базе не найдено указанных Вами данных") == true }

        login.type(R.id.login_password, "secret1")
        login.click(R.id.login_confirm)
        // Accepting autologin saves the number and password in preferences, checked below.
        alertTitled("Входить автоматически?").press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(follow(login) is MapActivity)
        assertEquals(phone, app.sharedPreferences.getString("login-phonenumber", null))
        assertEquals("secret1", app.sharedPreferences.getString("login-password", null))
        // The password goes to startSession without showing in its URL.
        assertFalse(inUrl("security/startSession", "password"))

        // A relaunch with the saved login passes LoginActivity by and lands on MapActivity.
        assertTrue(follow(launch(MainActivity::class.java)) is MapActivity)
    }

    @Test
    fun passwordRecoveryRefusesMismatchThenSetsTheNewPassword() {
        val phone = newPhone()
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val login = login()
        login.enterPhone(phone, LoginActivity.LoginStage.PASSWORD)
        // Recovery reuses the phone field, so the number is typed again before confirming.
        login.click(R.id.login_recover_password)
        login.type(R.id.login_phone_number, phone)
        login.click(R.id.login_confirm)
        // The repeat-password field becoming visible marks the reset stage.
        waitUntil("reset stage") { visible(login, R.id.login_password_repeat) }

        login.type(R.id.login_sms_code, server.lastSmsCode(phone))
        login.type(R.id.login_password, "newpass1")
        // Two different passwords must be refused with a toast.
        login.type(R.id.login_password_repeat, "newpass2")
        login.click(R.id.login_confirm)
        assertEquals("Введённые пароли не совпадают.", latestToast())

        login.type(R.id.login_password_repeat, "newpass1")
        login.click(R.id.login_confirm)
        waitUntil("reset toast") { latestToast() == "Пароль успешно сброшен." }
        // A session started with the new password through the API client proves the server took
        // it; a non-empty session id means success.
        assertTrue(app.apiClient.startSession(phone, "newpass1").isNotEmpty())
        // Neither the new password nor the SMS code may appear in the setNewPassword URL.
        assertFalse(inUrl("security/setNewPassword", "newPassword") || inUrl("security/setNewPassword", "code"))
    }

    @Test
    fun supportQuestionBeforeLoginAppearsInTheList() {
        val login = login()
        login.click(R.id.login_support)
        // Support before login first obtains a temporary id, stored as temp_user_id.
        waitUntil("temporary user id") { app.sharedPreferences.contains("temp_user_id") }
        login.type(R.id.support_message_chatbox, "Как подключить часы?")
        login.click(R.id.support_message_send)
        val list = login.findViewById<RecyclerView>(R.id.support_messages)
        // The send completes asynchronously, so the test waits on the adapter count rather than on
        // the click.
        waitUntil("question in the list") { (list.adapter?.itemCount ?: 0) == 1 }
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt(0) would be null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals("Как подключить часы?", list.getChildAt(0).findViewById<android.widget.TextView>(R.id.support_message_text).text.toString())
        // A successful send empties the chat box.
        assertEquals("", login.textOf(R.id.support_message_chatbox))

        // Leaving the chat while a question is sent does not crash the app (the crash would surface in settle).
        login.type(R.id.support_message_chatbox, "Алло?")
        login.click(R.id.support_message_send)
        login.click(R.id.support_bar_back)
        settle()

        synchronized(server) {                                                       // the stand-in answers nothing meanwhile
            login.click(R.id.login_support)
            waitUntil("spinner") { (latestDialog() as? android.app.ProgressDialog)?.isShowing == true }
            login.click(R.id.support_bar_back)
            // Back while the request is held must dismiss the progress dialog instead of leaving
            // it up.
            assertFalse(latestDialog()!!.isShowing)
        }
    }

    @Test
    fun backOnThePhoneStageAsksWhetherToExit() {
        val login = login()
        // Back on the first stage opens an exit confirmation instead of leaving at once.
        login.onBackPressed()
        val exit = latestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(exit.isShowing)
        // The test then waits until the activity reports isFinishing.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("finish") { login.isFinishing }
    }
}
