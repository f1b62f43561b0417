/*
 * Tests of the profile settings screen. profileSettings adds an account, logs in with the saved
 * login and opens Menu → Profile. It waits until the name row shows the seeded name. Tests change
 * values through AlertDialogs found by title and fill their EditTexts in the order the view tree
 * holds them. They then check the screen text together with the server's profile or account
 * record, or the app's shared preferences.
 */
package ru.obbevan.geoplaner.fragment

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.Dnevnik
import ru.obbevan.geoplaner.net.entity.TimeZone

class ProfileSettingsFragmentTest : AppTest() {

    /**
     * A new number for each test instance, so accounts seeded by different tests do not collide.
     */
    private val phone = newPhone()

    /** Logs in with the saved login (autologin on) and opens Menu → Profile. */
    private fun profileSettings(): MapActivity {
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_profile) != null }
        map.click(R.id.menu_profile)
        // The let yields null until the name view exists, so the wait stays false until then.
        waitUntil("profile screen") { map.findViewById<View>(R.id.profile_settings_name)?.let { map.textOf(R.id.profile_settings_name) } == "Иванов Иван" }
        return map
    }

    private fun AlertDialog.fields(): List<EditText> = editTexts(window!!.decorView)

    /**
     * Depth-first in child order, so the list order is the dialog's layout order. For the password
     * dialog that order is taken as old, new and repeated password.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun nameEmailAndPhoneChangeOnTheServerAndShow() {
        val screen = profileSettings()
        assertEquals("Версия: 4.3.23", screen.textOf(R.id.profile_settings_version))
        assertEquals("ivanov@example.com", screen.textOf(R.id.profile_settings_email))

        screen.click(R.id.profile_settings_name_layout)
        alertTitled("Изменить ФИО").apply { fields()[0].setText("Петров Пётр") }.press(BUTTON_POSITIVE)
        waitUntil("new name") { screen.textOf(R.id.profile_settings_name) == "Петров Пётр" }
        // The new name is stored on the server as fio.
        assertEquals("Петров Пётр", server.profile(phone)["fio"].asString)

        screen.click(R.id.profile_settings_email_layout)
        // "petrov@" is refused with a toast, and the dialog has to be opened again for the second
        // try.
        alertTitled("Изменить email").apply { fields()[0].setText("petrov@") }.press(BUTTON_POSITIVE)
        assertEquals("Пожалуйста, введите корректный email", latestToast())
        screen.click(R.id.profile_settings_email_layout)
        alertTitled("Изменить email").apply { fields()[0].setText("petrov@example.com") }.press(BUTTON_POSITIVE)
        waitUntil("new email") { screen.textOf(R.id.profile_settings_email) == "petrov@example.com" }
        assertEquals("petrov@example.com", server.profile(phone)["email"].asString)

        // No row or dialog of the screen calls savePhoneNumber (gaps B9); the fragment's own entry is used.
        val fragment = screen.supportFragmentManager.fragments.filterIsInstance<ProfileSettingsFragment>().single()
        // The phone number is the account key, so the server record is then read under the new
        // number. The screen shows it formatted as "+7 916 123-45-67".
        fragment.savePhoneNumber("79161234567")
        waitUntil("new phone") { screen.textOf(R.id.profile_settings_phone_number) == "+7 916 123-45-67" }
        assertEquals("79161234567", server.profile("79161234567")["phoneNumber"].asString)
    }

    @Test
    fun timeZoneDiaryRegionAndMapTypeArePickedFromListsAndShown() {
        val screen = profileSettings()
        screen.click(R.id.profile_settings_timezone_layout)
        // Item 3 of the list matches TimeZone.values()[3]. The server stores its enum name and the
        // screen shows its displayName.
        shadowOf(alertTitled("Выберите новый часовой пояс")).clickOnItem(3)
        waitUntil("time zone saved") { server.profile(phone)["timeZone"].asString == TimeZone.values()[3].name }
        waitUntil("time zone shown") { screen.textOf(R.id.profile_settings_timezone) == TimeZone.values()[3].displayName }

        screen.click(R.id.profile_settings_dnevnik_layout)
        shadowOf(alertTitled("Выберите новый регион для дневника")).clickOnItem(1)
        // The diary region is stored only in shared preferences as "dnevnikId", here 1.
        assertEquals(1, app.sharedPreferences.getInt("dnevnikId", 0))
        assertEquals(Dnevnik.values()[1].displayName, screen.textOf(R.id.profile_settings_dnevnik))

        assertEquals("Google Maps", screen.textOf(R.id.profile_settings_maps))
        screen.click(R.id.profile_settings_maps_layout)
        shadowOf(alertTitled("Изменить карты")).clickOnItem(1)
        // Item 1 of the map list stores "osm" as map_type.
        assertEquals("osm", app.sharedPreferences.getString("map_type", null))
        assertEquals("OpenStreetMap", screen.textOf(R.id.profile_settings_maps))
    }

    @Test
    fun passwordChangeRefusesAWrongRepeatOrOldPasswordThenSavesAndKeepsAutologin() {
        val screen = profileSettings()
        screen.click(R.id.profile_settings_change_password)
        alertTitled("Смена пароля").apply {
            fields().zip(listOf("secret1", "secret2", "secret3")).forEach { (f, t) -> f.setText(t) }
        }.press(BUTTON_POSITIVE)
        // The repeated password differs from the new one, so the refusal comes from the screen
        // without any waiting.
        assertEquals("Новые пароли не совпадают", latestToast())

        screen.click(R.id.profile_settings_change_password)
        alertTitled("Смена пароля").apply {
            fields().zip(listOf("wrong", "secret2", "secret2")).forEach { (f, t) -> f.setText(t) }
        }.press(BUTTON_POSITIVE)
        waitUntil("refusal toast") { latestToast()?.startsWith("Ошибка при обновлении данных") == true }
        // A wrong old password is refused by the server. Both the account and the saved login keep
        // "secret1".
        assertEquals("secret1", server.account(phone)["password"].asString)
        assertEquals("secret1", app.sharedPreferences.getString("login-password", null))

        screen.click(R.id.profile_settings_change_password)
        alertTitled("Смена пароля").apply {
            fields().zip(listOf("secret1", "secret2", "secret2")).forEach { (f, t) -> f.setText(t) }
        }.press(BUTTON_POSITIVE)
        waitUntil("password saved") { server.account(phone)["password"].asString == "secret2" }
        waitUntil("saved login updated") { app.sharedPreferences.getString("login-password", null) == "secret2" }
        assertEquals("secret2", app.password)
        // No password request may carry the password in its query string.
        assertFalse(server.requestUris().any { it.startsWith("/profile/setProfilePassword?") && "Password=" in it })
    }

    @Test
    fun turningAutologinOffClearsTheSavedLogin() {
        val screen = profileSettings()
        assertEquals(View.VISIBLE, screen.view(R.id.profile_settings_disable_autologin).visibility)
        screen.click(R.id.profile_settings_disable_autologin)
        assertEquals("Автовход выключен", latestToast())
        assertEquals(View.GONE, screen.view(R.id.profile_settings_disable_autologin).visibility)
        assertEquals("", app.sharedPreferences.getString("login-phonenumber", null))
        // Turning autologin off stores empty strings for the saved phone and password rather than
        // removing the keys.
        assertEquals("", app.sharedPreferences.getString("login-password", null))
    }
}
