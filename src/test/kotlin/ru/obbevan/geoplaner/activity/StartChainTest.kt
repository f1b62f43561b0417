/*
 * Tests for the start chain that begins at MainActivity, using follow() to reach the activity each
 * screen started. The first_launch flag in the shared preferences chooses the path: unset, the
 * start opens the tutorial; false, it goes to login. The tutorial's last page and its skip button
 * both set the flag to false, so a later start skips the tutorial. A saved phone and password that
 * the server refuses also ends at login.
 */
package ru.obbevan.geoplaner.activity

import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.R

class StartChainTest : AppTest() {

    /**
     * Works only while first_launch is unset, so that the start opens the tutorial; in any other
     * state the cast fails.
     */
    private fun tutorial(): TutorialActivity = follow(launch(MainActivity::class.java)) as TutorialActivity

    /** The start opens login in a fresh task (CLEAR_TASK needs NEW_TASK), so back does not return to it. */
    private fun loginFromStart(): Activity {
        val main = launch(MainActivity::class.java)
        // The login intent may not exist right after launch, so the test polls for it before
        // reading its flags.
        waitUntil("login") { nextStarted(main) != null }
        val tasks = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking with both flags checks that each one is set while ignoring any other flags on
        // the intent.
        assertEquals(tasks, nextStarted(main)!!.flags and tasks)
        return follow(main)
    }

    @Test
    fun firstStartShowsTutorialWhoseLastPageLeadsToLoginAndNextStartSkipsIt() {
        val tutorial = tutorial()
        val pager = tutorial.findViewById<ViewPager>(R.id.tutorial_viewpager)
        val left = tutorial.findViewById<Button>(R.id.tutorial_controls_left_button)
        // Pages count from 0; the walk below goes 0, 1, 2, back to 1 with the left button, then on
        // to 3, the last page, whose right button leaves the tutorial.
        assertEquals(0, pager.currentItem)

        tutorial.click(R.id.tutorial_controls_right_button)
        tutorial.click(R.id.tutorial_controls_right_button)
        assertEquals(2, pager.currentItem)
        // Away from the first page the left button is labelled Назад and steps back one page
        // instead of skipping.
        assertEquals("Назад", left.text.toString())
        tutorial.click(R.id.tutorial_controls_left_button)
        assertEquals(1, pager.currentItem)
        tutorial.click(R.id.tutorial_controls_right_button)
        tutorial.click(R.id.tutorial_controls_right_button)
        assertEquals(3, pager.currentItem)
        tutorial.click(R.id.tutorial_controls_right_button)

        assert(follow(tutorial) is LoginActivity)
        // The default true makes this fail if the key is missing, so the tutorial must have
        // written false.
        assertFalse(app.sharedPreferences.getBoolean("first_launch", true))
        // A second start with the flag now false must skip the tutorial and land on login.
        assert(loginFromStart() is LoginActivity)
    }

    @Test
    fun skipOnTheFirstPageLeadsToLogin() {
        val tutorial = tutorial()
        assertEquals("Пропустить", tutorial.textOf(R.id.tutorial_controls_left_button))
        tutorial.click(R.id.tutorial_controls_left_button)
        assert(follow(tutorial) is LoginActivity)
        assertFalse(app.sharedPreferences.getBoolean("first_launch", true))
    }

    @Test
    fun savedLoginThatTheServerRefusesLeadsToLogin() {
        val phone = newPhone()
        server.addAccount(phone, "secret1", "Иванов Иван", "ivanov@example.com", "MOSCOW")
        // With the tutorial flag off, the start tries the saved phone with a password that differs
        // from the account's, which the server refuses.
        app.sharedPreferences.edit().putBoolean("first_launch", false)
            .putString("login-phonenumber", phone).putString("login-password", "wrong").apply()
        assert(loginFromStart() is LoginActivity)
    }
}
