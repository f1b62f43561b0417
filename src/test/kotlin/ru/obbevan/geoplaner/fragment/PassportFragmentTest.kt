/*
 * Exercises the passport form reached through the side menu and the profile screen. It covers
 * typing into each field, the Save button's enabled state, tinting of badly formatted fields,
 * saving to and deleting from the test server, and the view mode shown for a stored record. The
 * passport helper does the navigation and must run after an account exists for the phone. Checks
 * read both the screen and the server's stored account, so each save is verified on both sides. A
 * record stored without a division code leads to a dialog that asks for it.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.UserSimData

class PassportFragmentTest : AppTest() {

    /**
     * A new phone per test instance keeps each test's account separate.
     */
    private val phone = newPhone()

    /** Logs in with the saved login and opens Menu → Profile → Passport. */
    private fun passport(): MapActivity {
        // Each wait makes sure the next click target exists before the click: the menu row, then
        // the passport row on the profile screen, then the form's Save button.
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_profile) != null }
        map.click(R.id.menu_profile)
        waitUntil("profile screen") { map.findViewById<View>(R.id.profile_settings_passport_layout) != null }
        map.click(R.id.profile_settings_passport_layout)
        waitUntil("passport screen") { map.findViewById<View>(R.id.passport_save) != null }
        return map
    }

    /**
     * Save's enabled flag is the form's overall validity as the tests observe it.
     */
    private fun MapActivity.saveEnabled() = view(R.id.passport_save).isEnabled

    /**
     * Types each value into its field in argument order, so the last pair is the last field whose
     * input is handled.
     */
    private fun MapActivity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> type(id, text) }

    @Test
    fun filledFormSavesToTheServerShowsInViewModeAndDeleteReturnsToTheForm() {
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val screen = passport()
        // Save starts disabled on an empty form.
        assertFalse(screen.saveEnabled())
        // Every field except gender, including the apartment.
        screen.fill(R.id.passport_f to "Петров", R.id.passport_i to "Пётр", R.id.passport_o to "Петрович",
            R.id.passport_date_of_birth to "05.03.1990", R.id.passport_place_of_birth to "Москва",
            R.id.passport_citizenship to "РФ", R.id.passport_number to "1234 567890",
            R.id.passport_division_code to "770-001", R.id.passport_issue_date to "10.04.2010",
            R.id.passport_issuer to "ОВД Москвы", R.id.passport_settlement to "Москва",
            R.id.passport_street to "Тверская", R.id.passport_house to "1", R.id.passport_apartment to "5")
        // All of these fields filled still leave Save off while gender is empty.
        assertFalse(screen.saveEnabled())
        // Gender is the last field typed: its own watcher must enable Save.
        screen.type(R.id.passport_gender, "муж")
        assertTrue(screen.saveEnabled())

        screen.click(R.id.passport_save)
        waitUntil("saved toast") { latestToast() == "Данные сохранены" }
        // The typed "1234 567890" is stored split, with passSerialNumber 1234 and passNumber
        // 567890, and the gender typed as "муж" is stored as "М".
        val saved = server.account(phone)["simUserData"].asJsonObject
        assertEquals("1234", saved["passSerialNumber"].asString)
        assertEquals("567890", saved["passNumber"].asString)
        assertEquals("М", saved["gender"].asString)
        assertEquals("770-001", saved["divisionCode"].asString)
        // After a successful save the passport screen closes, so its Save button disappears from
        // the activity.
        waitUntil("passport closed") { screen.findViewById<View>(R.id.passport_save) == null }

        // The profile screen is showing again, so its passport row reopens the passport, now in
        // view mode.
        screen.click(R.id.profile_settings_passport_layout)
        // The text is read only once the view exists, so the condition stays false instead of
        // failing while the screen is still opening.
        waitUntil("view mode") { screen.findViewById<View>(R.id.passport_view_info)?.let { screen.textOf(R.id.passport_view_info) } == "Данные заполнены" }
        assertEquals(View.VISIBLE, screen.view(R.id.passport_view_layout).visibility)
        assertEquals("Серия 1234 № 567890", screen.textOf(R.id.passport_view_number))
        // The name joins the passport_f, passport_i and passport_o values in that order.
        assertEquals("Петров Пётр Петрович", screen.textOf(R.id.passport_view_name))

        // Deleting switches back to the empty form and clears the record on the server too.
        screen.click(R.id.passport_view_delete)
        waitUntil("deleted toast") { latestToast() == "Данные удалены" }
        assertEquals(View.VISIBLE, screen.view(R.id.passport_edit_layout).visibility)
        assertEquals(View.GONE, screen.view(R.id.passport_view_layout).visibility)
        assertFalse(server.profile(phone)["isPassportDataRecord"].asBoolean)
        // A JSON null counts as absent here, because takeUnless turns it into a Kotlin null for
        // assertNull.
        assertNull(server.account(phone)["simUserData"].takeUnless { it.isJsonNull })
    }

    @Test
    fun aWronglyFormattedFieldIsTintedAndBlocksSaving() {
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val screen = passport()
        // Same values as before, but gender "М" is typed directly and the apartment is left out.
        screen.fill(R.id.passport_f to "Петров", R.id.passport_i to "Пётр", R.id.passport_o to "Петрович",
            R.id.passport_date_of_birth to "05.03.1990", R.id.passport_place_of_birth to "Москва",
            R.id.passport_citizenship to "РФ", R.id.passport_number to "1234 567890",
            R.id.passport_division_code to "770-001", R.id.passport_issue_date to "10.04.2010",
            R.id.passport_issuer to "ОВД Москвы", R.id.passport_gender to "М", R.id.passport_settlement to "Москва",
            R.id.passport_street to "Тверская", R.id.passport_house to "1")
        // Save is enabled without an apartment, so that field is not required.
        assertTrue(screen.saveEnabled())

        val number = screen.findViewById<AppCompatEditText>(R.id.passport_number)
        // One non-digit in the number makes it invalid: Save turns off and a background tint is
        // set.
        screen.type(R.id.passport_number, "1234 56789x")
        assertFalse(screen.saveEnabled())
        assertNotNull(number.supportBackgroundTintList)
        // Restoring the valid number removes the tint entirely, back to null.
        screen.type(R.id.passport_number, "1234 567890")
        assertTrue(screen.saveEnabled())
        assertNull(number.supportBackgroundTintList)

        // A digit in the first-name field is also rejected and tinted.
        screen.type(R.id.passport_i, "Пётр2")
        assertFalse(screen.saveEnabled())
        assertNotNull(screen.findViewById<AppCompatEditText>(R.id.passport_i).supportBackgroundTintList)
    }

    @Test
    fun divisionCodeDialogSavesTheMissingCode() {
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        // The record is stored through the API before the screen opens, with names and passport
        // number but no division code.
        val session = app.apiClient.startSession(phone, "secret1")
        app.apiClient.setNewSimUserData(session, UserSimData().apply {
            lastname = "Петров"; name = "Пётр"; surname = "Петрович"; passSerialNumber = "1234"; passNumber = "567890"
        })
        val screen = passport()
        // Such a record opens in view mode with the further-data message and the division-code
        // prompt instead of the filled message.
        waitUntil("code asked") { screen.textOf(R.id.passport_view_info) == "Требуются дополнительные данные" }
        assertEquals(View.VISIBLE, screen.view(R.id.passport_missing_division_code).visibility)

        screen.click(R.id.passport_enter_division_code)
        val dialog = alertTitled("Код подразделения")
        (editTexts(dialog.window!!.decorView).single()).setText("770-001")
        dialog.press(BUTTON_POSITIVE)
        // The code reaches the server first; the screen then switches to the complete-record
        // message and hides the prompt.
        waitUntil("code saved") { server.account(phone)["simUserData"].asJsonObject["divisionCode"]?.asString == "770-001" }
        waitUntil("record complete") { screen.textOf(R.id.passport_view_info) == "Данные заполнены" }
        assertEquals(View.GONE, screen.view(R.id.passport_missing_division_code).visibility)
    }

    /**
     * Collects EditTexts depth first under [v]; used on the dialog's decor view to find its input
     * without knowing its id.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
