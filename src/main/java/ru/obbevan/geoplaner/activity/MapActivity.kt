package ru.obbevan.geoplaner.activity

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import org.jetbrains.anko.AnkoLogger

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.context.UserContext

/**
 * The main screen: a drawer layout whose container holds the current screen.
 */
class MapActivity : AppCompatActivity() {

    val log = AnkoLogger(MapActivity::class.java)
    val userContext: UserContext by lazy { (application as Geoplaner).userContext }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
