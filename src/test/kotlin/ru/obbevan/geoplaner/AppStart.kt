package ru.obbevan.geoplaner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.obbevan.geoplaner.activity.MainActivity
import java.io.File

/**
 * The start (README): launches the manifest's launcher activity with the backend stand-in on
 * 127.0.0.1, follows the screens it opens, prints the one it reaches and saves it as
 * target/start-screen.png. Left out of the test run; run it with -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        var screen: Activity = launch(MainActivity::class.java)
        while (true) {
            // waitUntil gives up only after 4000 ms, so this fixed 3000 ms pause always ends first
            // and never throws.
            val settled = System.currentTimeMillis() + 3000
            waitUntil("the screen to settle", 4000) { System.currentTimeMillis() > settled }
            // Peeks rather than takes, because follow takes this same intent. A start with no
            // component, such as a system request, ends the walk.
            if (shadowOf(screen).peekNextStartedActivity()?.component == null) break
            screen = follow(screen)
        }
        println("Screen: ${screen.javaClass.name}")
        texts(screen.window.decorView).forEach { println("  $it") }

        val root = screen.window.decorView
        // A view that was never laid out has width or height 0, which createBitmap rejects, hence
        // at least 1 by 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start-screen.png")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Empty text falls back to the hint in brackets; blank results are dropped.
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.let { "[$it]" } ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
