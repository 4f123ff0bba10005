/*
 * Launches MainActivity against the replacement server, lets it run for a while, saves a PNG of
 * the screen and prints every text in the semantics tree. ServerTest supplies the server and
 * resets it before each test, and the compose rule launches the activity. start() alternates real
 * sleeps with main-looper time so that network answers can land and recompose before the decor
 * view is drawn into a bitmap.
 */
package ir.sellalor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (left out of the plain test run; the README runs it alone): starts the
 * replacement server, points the app at it, launches MainActivity, lets it settle, saves
 * target/app-start.png and prints the texts on the screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun start() {
        println("replacement server: ${server.baseUrl}")
        // Real time for the network threads, the same on the looper's clock, then recompose.
        repeat(24) {
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.waitForIdle()
        }
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to $png; texts on it:")
        // Each root, the activity's and any dialog window's, is walked in the unmerged tree, so
        // texts merged into a parent are still printed one by one.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
    }

    /**
     * A node may carry a list of texts and one editable text. Both are joined and empty ones
     * dropped, then the children are visited depth first.
     */
    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
        texts.filter { it.isNotEmpty() }.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
