/*
 * Launches the sign-in activity under Robolectric with native graphics, after starting the shared
 * backend, and reports what the first screen shows. texts walks the view tree into readable lines,
 * and the test prints them, then draws the decor view into a bitmap and saves it as a PNG.
 */
package com.welnevan.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.welnevan.android.auth.view.SignInActivity
import com.welnevan.backend.Backend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the backend stand-in, then the launcher activity as the device starts it;
 * prints what the screen shows and writes target/start-screen.png. Run on its own:
 * mvn -B -ntp -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Depth-first over the tree; a view that is not VISIBLE hides its whole subtree. An empty
     * EditText prints its hint in brackets, for example "[Email]", and blank TextViews are
     * dropped. EditText is tested before TextView because it is one.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint }}]")
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val backend = Backend.shared()
        println("Backend stand-in serving ${backend.baseUrl}")
        ActivityScenario.launch(SignInActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                println("Screen ${activity.javaClass.simpleName} shows:")
                texts(root).forEach { println("  $it") }
                // The bitmap takes the decor view's laid-out size.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // A relative path, so the file lands under target in the working directory of the
                // test run.
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }
}
