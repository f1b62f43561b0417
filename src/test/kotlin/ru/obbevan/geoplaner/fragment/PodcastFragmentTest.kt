/*
 * Tests of the podcast screen. podcast() seeds an account with one tracker, starts logged in, goes
 * through the menu and waits for the podcast image to exist. The first test taps the links and
 * checks the VIEW intents that were started. The second turns on activity checking so no activity
 * resolves the link. It then checks that the dialog shown instead copies the channel URL to the
 * clipboard.
 */
package ru.obbevan.geoplaner.fragment

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity

class PodcastFragmentTest : AppTest() {

    private fun podcast(): MapActivity {
        val phone = newPhone()
        server.seedAccount(JsonParser.parseString(
            """{"phone": "$phone", "password": "secret1", "fio": "Иванов Иван", "trackers": [{"name": "Маша"}]}"""
        ).asJsonObject)
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_podcast) != null }
        map.click(R.id.menu_podcast)
        // The screen counts as open once its image view exists, not by fragment type.
        waitUntil("podcast screen") { map.findViewById<View>(R.id.img_efir) != null }
        return map
    }

    @Test
    fun podcastLinksOpenInABrowser() {
        val map = podcast()
        map.click(R.id.img_efir)
        // nextStartedActivity takes the recorded intents one by one, so each tap is checked
        // against its own intent.
        val opened = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("yandex.ru", opened.data!!.host)
        map.click(R.id.img_youtube)
        assertEquals("www.youtube.com", shadowOf(map).nextStartedActivity.data!!.host)

        map.click(R.id.podcast_bar_back)
        // The screen counts as closed once its image view is gone.
        waitUntil("podcast closed") { map.findViewById<View>(R.id.img_efir) == null }
    }

    @Test
    fun withoutABrowserTheLinkIsCopied() {
        val map = podcast()
        // With activity checking on, starting an intent that no activity resolves fails, as on a
        // phone without a browser.
        shadowOf(app).checkActivities(true)
        map.click(R.id.img_youtube)
        val dialog = latestDialog() as AlertDialog
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Idling runs the work queued by the button before the toast and clipboard are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ссылка скопирована", latestToast())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://www.youtube.com/channel/UC0000000000000000000000/featured", clip.getItemAt(0).text.toString())
    }
}
