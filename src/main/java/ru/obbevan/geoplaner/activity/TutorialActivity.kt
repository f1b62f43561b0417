/*
 * Runs a four-page onboarding pager with a row of dot indicators and left/right buttons, and hands
 * off to LoginActivity once the user skips or finishes. The currentPosition field is the shared
 * state: the page-change listener writes it, and both buttons read it to decide whether to move
 * the pager or leave. Leaving writes first_launch = false to the app's shared preferences before
 * starting the login screen. The dots must be built before any page change, because onPageSelected
 * indexes into them.
 */
package ru.obbevan.geoplaner.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.TutorialItemAdapter

class TutorialActivity : AppCompatActivity() {

    /**
     * Holds one page's drawable resource id, body text and title, which are handed to
     * TutorialItemAdapter.
     */
    class TutorialItem(val imageResource: Int, val text: String, val title: String)

    /**
     * Lazy, so the cast to Geoplaner happens on the first preference write, when a button is
     * tapped, and not while the activity is being constructed.
     */
    val sharedPreferences: SharedPreferences by lazy { (application as Geoplaner).sharedPreferences }
    val tutorials = listOf(
            TutorialItem(R.drawable.tutorial_1, "Теперь вы всегда будете знать, где находится ваш ребенок и сможете оперативно связаться с ним!", "Добро пожаловать в мир LUMORA"),
            TutorialItem(R.drawable.tutorial_2, "Ребенок может позвонить или принять вызов от любых 10 доверенных номеров, внесенных вами в телефонную книгу часов-телефона прямо из приложения", "Голосовые вызовы"),
            TutorialItem(R.drawable.tutorial_3, "С функцией мониторинг-звонок вы можете прямо из приложения активировать режим прослушивания и часы-телефон сами перезвонят вам в течение трех минут. При этом они не издадут ни единого звука и не отобразят никакой индикации на дисплее.", "Мониторинг-звонок"),
            TutorialItem(R.drawable.tutorial_4, "Специально разработанный нами алгоритм позволяет с точностью до 7 метров определять местоположение ребенка по GPS (на улице), и до 50 метров по WI-FI (в зданиях). LUMORA определяет местоположение и работает в любой точке мира, везде где есть покрытие сотовой сети.", "Самое точное определение местоположения")
    )
    /**
     * Index of the selected page. It starts at 0 to match the pager's initial item and changes
     * only in onPageSelected.
     */
    var currentPosition: Int = 0
    /**
     * One dot per page, at the same index as that page; the list is filled by drawControlsDots.
     */
    val dots: MutableList<TextView> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        findViewById<Button>(R.id.tutorial_controls_left_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Skipping from the first page marks the tutorial as seen and opens login
                if (currentPosition == 0) {
                    sharedPreferences.edit().putBoolean("first_launch", false).apply()
                    startActivity(Intent(this@TutorialActivity, LoginActivity::class.java))
                }

                // On page 2 this calls setCurrentItem(1), and the listener then sets
                // currentPosition to 1.
                if (currentPosition > 0) {
                    findViewById<ViewPager>(R.id.tutorial_viewpager).setCurrentItem(currentPosition - 1)
                }
            }
        })
        findViewById<Button>(R.id.tutorial_controls_right_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With four items the last index is 3: a tap there opens login, and a tap on any
                // earlier page advances one page.
                if (currentPosition == tutorials.size - 1) {
                    sharedPreferences.edit().putBoolean("first_launch", false).apply()
                    startActivity(Intent(this@TutorialActivity, LoginActivity::class.java))
                }

                if (currentPosition < tutorials.size - 1) {
                    findViewById<ViewPager>(R.id.tutorial_viewpager).setCurrentItem(currentPosition + 1)
                }
            }
        })
        val viewPager = findViewById<ViewPager>(R.id.tutorial_viewpager)
        viewPager.adapter = TutorialItemAdapter(tutorials, supportFragmentManager, this@TutorialActivity)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // The old dot is greyed before currentPosition is overwritten below; reversing
                // that order would lose the previous index and leave two dots highlighted.
                dots[currentPosition].setTextColor(resources.getColor(R.color.gray))
                dots[position].setTextColor(resources.getColor(R.color.normal))

                // The left button reads as skip only on the first page, matching its click
                // handler, and as back on every other page.
                if (position == 0) {
                    findViewById<Button>(R.id.tutorial_controls_left_button).text = "Пропустить"
                } else {
                    findViewById<Button>(R.id.tutorial_controls_left_button).text = "Назад"
                }

                currentPosition = position
            }
        })

        // Runs after the listener is attached, but before the user can change pages.
        drawControlsDots()
    }

    /**
     * Wraps the base context with ViewPump so its interceptors apply to every view this activity
     * inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun drawControlsDots() {
        // The range 0..size-1 yields one dot per tutorial, so four dots here.
        for (i in 0..tutorials.size - 1) {
            val dot = TextView(this@TutorialActivity)
            // The HTML entity renders as a bullet character.
            dot.text = Html.fromHtml("&#8226;")
            dot.setTextSize(35f)
            dot.setTextColor(resources.getColor(R.color.gray))
            findViewById<LinearLayout>(R.id.tutorial_controls_dots).addView(dot)
            dots.add(dot)
        }
        // Highlights the first dot to match the initial position 0; this would throw if tutorials
        // were empty.
        dots[0].setTextColor(resources.getColor(R.color.normal))
    }
}
