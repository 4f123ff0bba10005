/*
 * Tests the raffles list against the test server: switching view modes with archive and restore,
 * creating a raffle with a code pattern and an operator, renaming, soft and permanent deletion,
 * and locking a raffle for its draw, which writes a snapshot file that unlocking removes.
 * RafflesOfflineTest stops the server and seeds a cached session and a saved snapshot before the
 * activity starts, then expects offline login to open that raffle from the phone. The checks read
 * server rows and the snapshot file directly.
 */
package ir.sellalor.android.ui.raffles

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.sellalor.android.ServerTest
import ir.sellalor.android.data.auth.SessionCache
import ir.sellalor.android.data.prize.DrawSnapshotStore
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import ir.sellalor.android.waitForText
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

private const val OWNER = "09120000002"
private const val SPRING = "قرعه‌کشی بهار"
private const val BUYER = "مریم خریدار"
private const val SAVED_SECTION = "نسخه‌های ذخیره‌شده روی این گوشی"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RafflesTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    /**
     * Reads the row again on every access; it becomes null once the raffle is deleted for good.
     */
    private val raffle get() = server.byId("raffles", 1)
    /**
     * Unlike the detail tests, this wait does not idle compose before each check.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(20_000) { cond() }
    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }
    private fun sheetTap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /** A button on the card of the raffle named [name] (the view-mode chips share some labels). */
    private fun cardButton(label: String, name: String = SPRING) {
        // Matches the label only inside the card that contains the raffle's name, so a view-mode
        // chip with the same label is not chosen.
        val button = hasText(label) and hasAnyAncestor(hasText(name, substring = true))
        waitFor { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
    }
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun toggle(label: String) = compose.onNode(isToggleable() and hasText(label)).performScrollTo().performClick()
    private fun field(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    /**
     * The snapshot file for raffle 1 under the app's files directory.
     */
    private fun snapshotFile() = File(RuntimeEnvironment.getApplication().filesDir, "draw_snapshots/snapshot_1.json")

    private fun openAsOwner() {
        compose.loginByOtp(server, OWNER)
        compose.waitForText(SPRING)
    }

    @Test
    fun viewModesArchiveAndRestore() {
        openAsOwner()
        // Archiving sets the status to Archived and removes the raffle from the active view. The
        // archive chip shows it again, and restoring sets it back to Active.
        cardButton("آرشیو")
        waitFor { raffle!!.optString("status") == "Archived" }
        gone(SPRING)
        tap("آرشیو")
        cardButton("بازیابی")
        waitFor { raffle!!.optString("status") == "Active" }
        gone(SPRING)
        tap("فعال")
        compose.waitForText(SPRING)
    }

    @Test
    fun createWithPatternAndOperator() {
        openAsOwner()
        compose.onNodeWithContentDescription("دوره جدید").performClick()
        field("تعداد کدها", "100")
        field("قیمت هر کد (تومان)", "20000")
        // The create button stays disabled until a name is given, even with the count and price
        // filled in.
        compose.onNodeWithText("ایجاد دوره").performScrollTo().assertIsNotEnabled()
        field("نام دوره", "دوره‌ی تابستان")
        sheetTap("تغییر الگو")
        compose.waitForText("اعمال الگوی ترکیب کدها")
        // The pattern's switch is the one toggle beside its label that carries no text of its own.
        compose.onNode(isToggleable() and hasAnySibling(hasText("اعمال الگوی ترکیب کدها")) and !hasText("", substring = true))
            .performScrollTo().performClick()
        // One press of the first plus button; the created pattern is expected to have pairEvery 1.
        compose.onAllNodesWithText("+")[0].performScrollTo().performClick()
        // The members come in their own request.
        compose.waitForText("رضا فروشنده")
        toggle("رضا فروشنده")
        sheetTap("ایجاد دوره")
        // The new raffle is the server's second, id 2.
        waitFor { server.byId("raffles", 2) != null }
        val created = server.byId("raffles", 2)!!
        assertEquals("دوره‌ی تابستان" to 100, created.getString("name") to created.getInt("endNumber"))
        val pattern = created.getJSONObject("codePattern")
        assertEquals(true to 1, pattern.getBoolean("enabled") to pattern.getInt("pairEvery"))
        // Only user 3, the member toggled above, becomes an operator.
        assertEquals("[3]", created.getJSONArray("operatorUserIds").toString())
        compose.waitForText("دوره‌ی تابستان")
    }

    @Test
    fun editRenamesRaffle() {
        openAsOwner()
        cardButton("ویرایش")
        // The editable field that holds the current name.
        compose.onNode(hasSetTextAction() and hasText(SPRING)).performTextReplacement("قرعه‌کشی پاییز")
        sheetTap("ذخیره‌ی تغییرات")
        waitFor { raffle!!.optString("name") == "قرعه‌کشی پاییز" }
        compose.waitForText("قرعه‌کشی پاییز")
    }

    @Test
    fun softDeleteThenDeleteForever() {
        openAsOwner()
        cardButton("حذف")
        // The first delete is soft: the status becomes Deleted and the raffle moves to the deleted
        // view.
        waitFor { raffle!!.optString("status") == "Deleted" }
        gone(SPRING)
        tap("حذف\u200cشده")
        cardButton("حذف دائم")
        dialogButton("حذف دائم")
        // The server removes the raffle's purchases after the raffle, under its lock.
        waitFor { synchronized(server) { raffle == null } }
        // Permanent deletion also removes every purchase of raffle 1.
        assertEquals(0, server.rows("purchases").count { it.optLong("raffleId") == 1L })
        gone(SPRING)
    }

    @Test
    fun lockSavesSnapshotAndUnlockClearsIt() {
        openAsOwner()
        cardButton("بستن دوره")
        dialogButton("بستن دوره")
        compose.waitForText(SAVED_SECTION)
        // The snapshot lists buyers with their purchases; the first buyer's codes, flattened, must
        // be the three seeded sold codes.
        val snapshot = JSONObject(snapshotFile().readText())
        val codes = snapshot.getJSONArray("buyers").getJSONObject(0).getJSONArray("purchases")
            .let { p -> (0 until p.length()).flatMap { i -> p.getJSONObject(i).getJSONArray("codes").let { c -> List(c.length()) { c.getInt(it) } } } }
        assertEquals(listOf(12, 345, 678), codes.sorted())
        cardButton("باز کردن دوره")
        dialogButton("باز کردن دوره")
        waitFor { !raffle!!.optBoolean("isDrawLocked") }
        gone(SAVED_SECTION)
        // Unlocking clears the draw lock on the server and deletes the snapshot file.
        assertFalse(snapshotFile().exists())
    }
}

/** No server, a session cached by an earlier login and a raffle saved on the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RafflesOfflineTest : ServerTest() {
    /**
     * Order -1 puts this rule outside the compose rule, so the server stops and the phone's data
     * is saved before the activity launches.
     */
    @get:Rule(order = -1)
    val offlinePhone = object : ExternalResource() {
        override fun before() {
            server.stop()
            val user = server.byId("users", 2)!!
            // Caches a session from a copy of the stored user's listed fields, with owner
            // membership in organization 1.
            SessionCache.save(
                JSONObject(user, arrayOf("id", "name", "mobile", "roleId", "isVerified", "permissions")),
                JSONObject().put("organizationId", 1).put("organizationName", "فروشگاه نمونه").put("memberRole", "Owner"),
            )
            // The saved raffle has one buyer with one purchase of codes 12 and 345.
            val purchase = JSONObject().put("purchaseId", 1).put("codes", JSONArray(listOf(12, 345)))
            DrawSnapshotStore.save(
                1,
                JSONObject().put("raffleId", 1).put("generation", 1).put("startNumber", 1).put("endNumber", 999)
                    .put("raffleName", SPRING).put("prizes", JSONArray())
                    .put("buyers", JSONArray().put(JSONObject().put("buyerId", 4).put("name", BUYER).put("purchases", JSONArray().put(purchase)))),
            )
        }

        // Restarts the server once the test has finished.
        override fun after() {
            server.start()
        }
    }

    @get:Rule(order = 0)
    val compose = mainActivityRule()

    @Test
    fun offlineEntryOpensSavedRaffle() {
        // The offline entry is offered because the server is down and a session is cached.
        compose.waitForText("ورود آفلاین")
        compose.onNodeWithText("ورود آفلاین", substring = true).performClick()
        compose.waitForText(SAVED_SECTION)
        // The server is down: the raffle and its codes can only come from the phone.
        compose.waitForText(SPRING)
        compose.onNodeWithText(SPRING).performClick()
        // Code 001 shows because the saved raffle's numbers start at 1.
        compose.waitForText("۰۰۱")
        compose.onNodeWithText("فروخته").performClick()
        compose.waitForText("۰۱۲")
        compose.waitForText("۳۴۵")
        // The buyer's name appears once for each of the two sold codes.
        assertEquals(2, compose.onAllNodesWithText(BUYER).fetchSemanticsNodes().size)
    }
}
