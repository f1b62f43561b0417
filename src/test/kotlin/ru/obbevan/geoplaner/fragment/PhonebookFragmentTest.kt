/*
 * Robolectric tests of the phone book screen opened from the tracker settings. Each test seeds a
 * tracker whose phone book holds the given entries and opens it through openPhonebook. It then
 * edits rows through the RecyclerView and either saves or leaves. Finally it reads the server's
 * copy back through savedBook. Rows are always reached by adapter position, so every test depends
 * on the list having been laid out by the wait inside openPhonebook.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import ru.obbevan.geoplaner.R

class PhonebookFragmentTest : TrackerScreenTest() {

    /**
     * Seeds an OBBEVAN_X tracker whose phoneBook array holds one name/phone object per pair, then
     * taps the phone book row in the settings. It waits until PhonebookFragment is on top and the
     * list has exactly 10 children. The list keeps ten slots even when fewer entries are seeded;
     * unused slots are present but hidden.
     */
    private fun openPhonebook(vararg entries: Pair<String, String>) {
        seed(json("model" to "OBBEVAN_X", "phoneBook" to JsonArray().apply {
            entries.forEach { (name, phone) -> add(json("name" to name, "phone" to phone)) }
        }))
        openSettings()
        map.click(R.id.tracker_settings_phonebook_layout)
        waitUntil("phone book") { top() is PhonebookFragment && rows().childCount == 10 }
    }

    private fun rows() = map.findViewById<RecyclerView>(R.id.phonebook_fragment_recycler_view)
    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so the !!
     * makes the test fail at once in that case.
     */
    private fun row(i: Int): View = rows().findViewHolderForAdapterPosition(i)!!.itemView

    /** Types [keys] one by one, as the keyboard does. */
    private fun View.typeInto(id: Int, keys: String) {
        val field = findViewById<EditText>(id)
        // Appends one character at a time, so any text watcher on the field sees one change per
        // key rather than a single replacement.
        keys.forEach { field.text.append(it) }
    }

    /**
     * Pairs keep the server's array order, so take(2) in the tests means the first two slots.
     */
    private fun savedBook(): List<Pair<String, String>> = onServer().getAsJsonArray("phoneBook")
        .map { it.asJsonObject.let { e -> e.get("name").asString to e.get("phone").asString } }

    @Test
    fun addedNumberGetsThePlusSevenFormAndIsSaved() {
        // With one seeded entry, row 0 is labelled "SOS 1" and row 1 stays GONE until the add
        // button reveals it.
        openPhonebook("Мама" to "79160000001")
        assertEquals("SOS 1", row(0).findViewById<TextView>(R.id.phonebook_item_id).text.toString())
        assertEquals(View.GONE, row(1).visibility)
        map.click(R.id.phonebook_add)
        assertEquals(View.VISIBLE, row(1).visibility)
        row(1).typeInto(R.id.phonebook_item_name, "Папа")
        // A cleared field gets the "+7" again.
        row(1).typeInto(R.id.phonebook_item_phone_number, "5")
        // Typing the ten digits 9160000002 then shows "+7 916 000-00-02", while the save stores
        // only the digits "79160000002".
        row(1).findViewById<EditText>(R.id.phonebook_item_phone_number).setText("")
        row(1).typeInto(R.id.phonebook_item_phone_number, "9160000002")
        assertEquals("+7 916 000-00-02", row(1).findViewById<EditText>(R.id.phonebook_item_phone_number).text.toString())

        map.click(R.id.fab_save_phonebook)
        assertEquals("Телефонная книга обновлена!", latestToast())
        waitUntil("saved and closed") { top() is TrackerSettingsFragment }
        assertEquals(listOf("Мама" to "79160000001", "Папа" to "79160000002"), savedBook().take(2))
        // All ten slots are sent on save, including the empty ones.
        assertEquals(10, savedBook().size)
    }

    @Test
    fun numberOfTheRefusedPatternShowsTheAlertAndNothingIsSent() {
        openPhonebook("Мама" to "79160000001")
        row(0).findViewById<EditText>(R.id.phonebook_item_phone_number).setText("")
        // After the "+7" prefix, these digits make a number starting 7801. That pattern is refused
        // with an alert, the fragment stays on top and the server copy is unchanged.
        row(0).typeInto(R.id.phonebook_item_phone_number, "8011234567")
        map.click(R.id.fab_save_phonebook)
        alertSaying("Номера, начинающиеся на 7801, недопустимы.")
        assertTrue(top() is PhonebookFragment)
        assertEquals(listOf("Мама" to "79160000001"), savedBook())
    }

    @Test
    fun leavingWhileTheSaveIsUnderWayLeavesTheSettingsOpen() {
        openPhonebook("Мама" to "79160000001")
        map.click(R.id.fab_save_phonebook)
        // Idling the looper lets the save request leave before Back is pressed, so the answer
        // arrives after the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle()                                       // the request goes out
        map.onBackPressed()                                                          // and the user leaves
        // Waits two seconds of wall time so a late answer has had the chance to arrive, then
        // checks that the settings screen is still shown.
        val end = System.currentTimeMillis() + 2000
        waitUntil("the answer") { System.currentTimeMillis() > end }
        assertTrue(top() is TrackerSettingsFragment)
    }

    @Test
    fun deletedRowIsHiddenAndSavedEmpty() {
        openPhonebook("Мама" to "79160000001", "Папа" to "79160000002")
        row(1).findViewById<View>(R.id.phonebook_item_menu).performClick()
        // The row's delete item is chosen through the shadow of the last popup menu opened by the
        // row's menu button.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.phonebook_item_delete, 0)
        assertEquals(View.GONE, row(1).visibility)
        map.click(R.id.phonebook_bar_back)
        waitUntil("saved and closed") { top() is TrackerSettingsFragment }
        // Leaving through the bar's back button saves as well. The deleted slot is stored as an
        // empty name and phone, not removed.
        assertEquals(listOf("Мама" to "79160000001", "" to ""), savedBook().take(2))
    }
}
