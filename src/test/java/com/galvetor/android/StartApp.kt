/*
 * Starts MainActivity through the compose rule, using whatever galvetor.server the run was given.
 * It waits for the splash title to disappear, prints the full semantics tree and saves the window
 * as a PNG. It is a manual look at the first screen and has no assertions.
 */
package com.galvetor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app against a running replacement server (-Dgalvetor.server=<its URL>), prints the
 * first screen after the start check and saves it as target/start-screen.png. Run it by name only
 * (-Dtest=StartApp); the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * This rule launches MainActivity before the test body runs.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Leave the splash: wait until the start check has opened the next screen.
        val splashTitle = compose.activity.getString(R.string.auth_app_title)
        // The 20 s cap ends the loop without failing, so the tree and the screenshot are produced
        // even if the splash never leaves.
        val end = System.currentTimeMillis() + 20_000
        while (compose.onAllNodesWithText(splashTitle).fetchSemanticsNodes(false).isNotEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // Unlimited depth prints every node.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val decor = compose.activity.window.decorView
        // NATIVE graphics mode makes the draw below produce real pixels; the bitmap matches the
        // decor view's size.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, where views must be touched.
        compose.runOnUiThread { decor.draw(Canvas(bitmap)) }
        // Relative to the working directory, with parent folders created as needed.
        val png = File("target/start-screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
