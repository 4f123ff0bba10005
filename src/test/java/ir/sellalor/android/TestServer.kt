/*
 * Sets up what the UI tests share: one replacement server for the process, a coroutine dispatcher
 * that runs Compose effects on the main looper, and the activity rule built on that dispatcher. It
 * also holds a base class whose outermost rule resets the server and two static caches before the
 * activity launches. Tests then drive the app with loginByOtp and waitForText, which poll the
 * semantics tree while answers arrive from network threads.
 */
package ir.sellalor.android

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import ir.sellalor.server.ReplacementServer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource

/**
 * The one replacement server of the tests, on one port for all of them: ApiClient reads the
 * `sellalor.api.url` setting once and keeps the base URL it resolved for the whole process (its
 * Robolectric sandbox, which holds this object too). stop() and start() keep the port.
 */
object TestServer {
    val server: ReplacementServer by lazy {
        // The system property is set inside the lazy block, so it is in place whenever anything
        // first reads server. The lazy default is synchronized, so concurrent first reads start
        // only one server.
        ReplacementServer().start().also { System.setProperty("sellalor.api.url", it.baseUrl) }
    }
}

/**
 * The dispatcher of the compose rules' effects (LaunchedEffect, produceState, rememberCoroutineScope):
 * as in the app, they resume on the main thread. The rules' own default resumes them on the thread
 * that ended their wait, such as a network answer's, and a recomposition run from there beside the
 * main thread's could lose a state change or touch the lifecycle off the main thread.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainLooperDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    /**
     * On the main thread the block runs inline; from any other thread it goes through dispatch.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Posted to the main looper, and queued on the scheduler too, which the rule runs on the
        // main thread while it waits for the effects to end; whichever comes first runs it.
        val ran = AtomicBoolean()
        // The same Runnable is queued twice, so the compare-and-set lets only the first runner
        // execute the block.
        val task = Runnable { if (ran.compareAndSet(false, true)) block.run() }
        // It is registered with no delay and a cancellation check that always answers false, so
        // the scheduler never skips it as cancelled.
        scheduler.registerEvent(this, 0, task, context) { false }
        main.post(task)
    }
}

/** The tests' rule: MainActivity, its effects on [MainLooperDispatcher]. */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(MainLooperDispatcher())

/**
 * Base of the tests that drive the app against the replacement server. The server is up and the
 * setting made before the first Application starts (Robolectric creates it before rules and
 * @Before run, and ApiClient reads the setting there), and it is re-seeded before each test's
 * own rules (default order -1) launch the activity.
 */
abstract class ServerTest {
    val server: ReplacementServer get() = TestServer.server

    @get:Rule(order = -2)
    val reseed = object : ExternalResource() {
        override fun before() {
            TestServer.server.reset()
            // AndroidViewModelFactory keeps the first Application it saw in a static; each
            // Robolectric test has its own, so drop it before this test's ViewModels are made.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // FileProvider caches the folders it serves by authority, so it would keep an earlier
            // test's cache directory.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            TestServer.server
        }
    }
}

/** Logs in on the login screen by OTP as a user does, reading the "SMS" from the server's log. */
fun ComposeTestRule.loginByOtp(server: ReplacementServer, mobile: String) {
    // Each wait allows 20 s, and a timeout fails the test from inside waitUntil.
    waitUntil(20_000) { onAllNodesWithText("دریافت کد").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("شماره موبایل").performTextInput(mobile)
    onNodeWithText("دریافت کد").performClick()
    waitUntil(20_000) { onAllNodesWithText("کد ورود").fetchSemanticsNodes().isNotEmpty() }
    // The !! fails the login at once if the server logged no OTP for this mobile.
    onNodeWithText("کد ورود").performTextInput(server.lastOtp(mobile)!!)
    onNodeWithText("ورود").performClick()
    // The login is done when the login screen's title is gone; one more idle then lets the next
    // screen settle.
    waitUntil(20_000) { onAllNodesWithText("ورود به حساب").fetchSemanticsNodes().isEmpty() }
    waitForIdle()
}

/**
 * Waits until a node with [text] shows (substring match), as network answers arrive off the main
 * thread. waitUntil alone doesn't run the main looper's queue under Robolectric; waitForIdle does.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { waitForIdle(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
