package ru.obbevan.geoplaner.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.MainActivity
import ru.obbevan.geoplaner.activity.MapActivity

class SupportFragmentTest : AppTest() {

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
        waitUntil("chat") { map.findViewById<RecyclerView>(R.id.support_messages)?.adapter?.itemCount == 1 }

        map.type(R.id.support_message_chatbox, "Как подключить часы?")
        map.click(R.id.support_message_send)
        waitUntil("question sent") { map.findViewById<RecyclerView>(R.id.support_messages).adapter?.itemCount == 2 }
        assertEquals(listOf("Здравствуйте! Чем можем помочь?", "Как подключить часы?"), map.messages())
        assertEquals("", map.textOf(R.id.support_message_chatbox))
        assertEquals("Как подключить часы?", server.account(phone)["support"].asJsonArray[1].asJsonObject["text"].asString)

        server.addSupportAnswer(phone, "Откройте меню «Активировать»")
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("newSupportMessage"))
        waitUntil("answer loaded") { map.findViewById<RecyclerView>(R.id.support_messages).adapter?.itemCount == 3 }
        assertEquals("Откройте меню «Активировать»", map.messages().last())

        // A push after leaving the chat must not crash the app (the crash would surface in settle).
        map.click(R.id.support_bar_back)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("newSupportMessage"))
        settle()
    }
}
