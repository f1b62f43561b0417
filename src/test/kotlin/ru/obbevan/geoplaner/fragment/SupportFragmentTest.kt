/*
 * Exercises the support chat opened from the map menu. The tests run against the test server,
 * seeding an account, logging in with startLoggedIn and opening the chat through the menu. Each
 * asynchronous step is awaited with waitUntil, which polls the RecyclerView item count or the
 * latest toast or dialog before asserting. The first test checks sending, server storage and
 * reload on a "newSupportMessage" local broadcast. The second checks the failed-load message, and
 * that leaving the chat while a load or a send is blocked leaves the app running.
 */
package ru.obbevan.geoplaner.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity

class SupportFragmentTest : AppTest() {

    /**
     * Measures and lays the list out at 1000x5000 so the RecyclerView creates its rows inside the
     * test. It then reads the text of each row it created, top to bottom; a row that does not fit
     * in that height is not returned.
     */
    private fun MapActivity.messages(): List<String> {
        val list = findViewById<RecyclerView>(R.id.support_messages)
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.support_message_text).text.toString() }
    }

    @Test
    fun aSentQuestionAppearsWithTheAnswersAndThePushReloadsTheChat() {
        val phone = newPhone()
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        server.addSupportAnswer(phone, "Здравствуйте! Чем можем помочь?")
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_support) != null }
        map.click(R.id.menu_support)
        // One item is the answer seeded before login.
        waitUntil("chat") { map.findViewById<RecyclerView>(R.id.support_messages)?.adapter?.itemCount == 1 }

        map.type(R.id.support_message_chatbox, "Как подключить часы?")
        map.click(R.id.support_message_send)
        // Two items: the seeded answer followed by the question just sent.
        waitUntil("question sent") { map.findViewById<RecyclerView>(R.id.support_messages).adapter?.itemCount == 2 }
        assertEquals(listOf("Здравствуйте! Чем можем помочь?", "Как подключить часы?"), map.messages())
        assertEquals("", map.textOf(R.id.support_message_chatbox))
        // Index 1 because the seeded answer occupies index 0 of the account's support array.
        assertEquals("Как подключить часы?", server.account(phone)["support"].asJsonArray[1].asJsonObject["text"].asString)

        server.addSupportAnswer(phone, "Откройте меню «Активировать»")
        // The new answer exists only on the server until this broadcast makes the open chat
        // reload, raising the count to 3.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("newSupportMessage"))
        waitUntil("answer loaded") { map.findViewById<RecyclerView>(R.id.support_messages).adapter?.itemCount == 3 }
        assertEquals("Откройте меню «Активировать»", map.messages().last())

        // A push after leaving the chat must not crash the app (the crash would surface in settle).
        map.click(R.id.support_bar_back)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("newSupportMessage"))
        settle()
    }

    @Test
    fun aFailedProfileLoadSaysSoAndLeavingWhileTheChatLoadsOrSendsDoesNotCrash() {
        val phone = newPhone()
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        val map = startLoggedIn(phone)
        map.click(R.id.map_nav_menu)
        waitUntil("menu") { map.findViewById<View>(R.id.menu_support) != null }
        // The trackers are kept here and restored after the failed attempt, so later steps see a
        // loaded profile again.
        val trackers = app.userContext.userProfile.trackers
        app.userContext.userProfile.trackers = null                                  // the profile not loaded yet
        // With the server unreachable, opening the chat cannot refresh the profile, and the error
        // toast is expected instead of the list.
        serverDown {
            map.click(R.id.menu_support)
            waitUntil("error toast") { latestToast()?.startsWith("Ошибка при обновлении данных.") == true }
        }
        map.click(R.id.support_bar_back)
        app.userContext.userProfile.trackers = trackers

        // The stand-in answers nothing while the test holds it: the chat is left with its load under way.
        synchronized(server) {
            map.click(R.id.menu_support)
            // The back press comes while the load's progress dialog is up; the assertion checks
            // that leaving dismisses it.
            waitUntil("spinner") { (latestDialog() as? ProgressDialog)?.isShowing == true }
            map.click(R.id.support_bar_back)
            assertFalse(latestDialog()!!.isShowing)
        }
        // Leaving the synchronized block lets the blocked load finish into a fragment that is
        // already closed; settle runs that work now.
        settle()

        map.click(R.id.menu_support)
        waitUntil("chat") { map.findViewById<RecyclerView>(R.id.support_messages)?.adapter != null }
        map.type(R.id.support_message_chatbox, "Как подключить часы?")
        synchronized(server) {
            // The send is clicked and the chat left while the request cannot complete.
            map.click(R.id.support_message_send)
            map.click(R.id.support_bar_back)
        }
        settle()
        // Size 1, because no answers were seeded: the question still reaches the account even
        // though the chat closed first.
        waitUntil("question sent") { server.account(phone)["support"].asJsonArray.size() == 1 }
    }
}
