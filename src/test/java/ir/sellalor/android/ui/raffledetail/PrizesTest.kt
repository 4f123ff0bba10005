/*
 * Drives the prizes tab of the seeded raffle, id 1, against the test server. It adds, edits and
 * deletes a prize, replaces the prizes from a saved profile, records and clears a winner online,
 * and records winners while the server is down so the queue is sent later. Prize rows are inserted
 * and read directly in the server's tables through db. Each UI step is followed by a wait, either
 * on those rows or on the text shown, before the next one runs.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private const val OWNER = "09120000002"

@RunWith(RobolectricTestRunner::class)
// Height only: a width qualifier makes a dialog with a text field never idle (robolectric#8460).
@Config(qualifiers = "h1600dp")
class PrizesTest : RaffleTabTest() {
    /**
     * Raffle 1's prize rows sorted by rank, so index 0 is always the lowest rank.
     */
    private fun prizes(): List<JSONObject> = db { server.rows("prizes").filter { it.optLong("raffleId") == 1L }.sortedBy { it.optInt("rank") } }

    /**
     * The rank is the current count plus one, so each call appends a prize after the existing
     * ones, undrawn and not grand.
     */
    private fun addPrize(title: String): JSONObject = db {
        server.insert("prizes", JSONObject().put("raffleId", 1).put("rank", prizes().size + 1).put("title", title)
            .put("amount", 0).put("isGrand", false).put("isDrawn", false))
    }

    /** The dialog's own field holds [text] too: waits for the dialog to close (its list reloads at once) and the list to show it. */
    private fun closedAndShown(title: String, text: String) {
        // Waiting for the dialog title to disappear first ensures that the text found next is the
        // list's, not the dialog field's.
        waitFor { !shown(title) }
        waitText(text)
    }

    @Test
    fun addEditAndDeletePrize() {
        openTab(OWNER, "جوایز")
        tap("افزودن جایزه")
        compose.onNodeWithText("عنوان جایزه").performTextInput("سکه طلا")
        // The amount is typed as digits, and the check below expects it stored as a long of
        // 5,000,000.
        compose.onNodeWithText("مبلغ (تومان)").performTextInput("5000000")
        tap("ذخیره")
        until { prizes().singleOrNull()?.optString("title") == "سکه طلا" }
        assertEquals(5_000_000L, prizes()[0].getLong("amount"))
        tapIcon("ویرایش")
        compose.onNodeWithText("عنوان جایزه").performTextReplacement("دو سکه طلا")
        // The dialog's only toggle; the following wait expects it to set isGrand.
        compose.onNode(isToggleable()).performClick()
        tap("ذخیره")
        until { prizes()[0].optString("title") == "دو سکه طلا" && prizes()[0].optBoolean("isGrand") }
        closedAndShown("ویرایش جایزه", "دو سکه طلا")
        tapIcon("ویرایش")
        tap("حذف جایزه")
        dialogTap("حذف")
        until { prizes().isEmpty() }
        waitShown("جایزه‌ای برای این دوره تعریف نشده است")
    }

    @Test
    fun applyProfileReplacesPrizes() {
        // An existing prize that applying the profile must remove: afterwards the titles are
        // exactly the profile's two items, in rank order.
        addPrize("قدیمی")
        db {
            server.insert("prizeProfiles", JSONObject().put("organizationId", 1).put("name", "جوایز نوروز").put("items", JSONArray()
                .put(JSONObject().put("rank", 1).put("title", "خودرو").put("amount", 0).put("badge", "ویژه").put("isGrand", true))
                .put(JSONObject().put("rank", 2).put("title", "تلویزیون").put("amount", 0).put("isGrand", false))))
        }
        openTab(OWNER, "جوایز")
        waitShown("قدیمی")
        tap("پروفایل جوایز")
        tap("جوایز نوروز")
        // The profile's first item was grand, and the check after this wait expects that flag
        // carried onto the new prize row.
        until { prizes().map { it.getString("title") } == listOf("خودرو", "تلویزیون") }
        assertTrue(prizes()[0].getBoolean("isGrand"))
        waitShown("تلویزیون")
    }

    @Test
    fun drawOnlineShowHistoryRenameAndClearWinner() {
        addPrize("سکه طلا")
        openTab(OWNER, "جوایز")
        waitShown("کد برنده")
        // Code 345 belongs to seeded buyer 4, so the draw must store both the number and that
        // buyer's id.
        compose.onNodeWithText("کد برنده").performTextInput("345")
        tap("ثبت برنده")
        until { prizes()[0].optInt("winnerNumber") == 345 }
        assertEquals(4L, prizes()[0].getLong("winnerBuyerId"))
        // The winner's codes are all of buyer 4's in the raffle.
        waitText("۳ کد: ${code(12)}، ${code(345)}، ${code(678)}")
        // Opens the winner's history dialog from the line that counts their wins in this business.
        tap("۱ بار برنده در این کسب‌وکار")
        waitText("۳ کد در ۱ دوره · ۱ بار برنده")
        dialogTap("بستن")

        tapIcon("ویرایش نام")
        // The rename goes to the buyer's user row, id 4, not to the prize.
        compose.onNodeWithText("نام مخاطب").performTextReplacement("علی برنده")
        dialogTap("ذخیره")
        until { server.byId("users", 4)!!.getString("name") == "علی برنده" }
        closedAndShown("نام برنده", "علی برنده")

        // Clearing the winner must leave the prize undrawn and bring back the record-winner
        // button.
        tapIcon("حذف")
        dialogTap("پاک کردن")
        until { !prizes()[0].optBoolean("isDrawn") }
        waitShown("ثبت برنده")
    }

    @Test
    fun drawOfflineWhileServerIsDownThenSync() {
        addPrize("اول")
        addPrize("دوم")
        openTab(OWNER, "جوایز")
        // The lock button shows before the panel's load, whose answer would undo the lock's state.
        waitShown("کد برنده")
        tap("بستن دوره")
        waitText("نسخه‌ی پشتیبان روی این گوشی ذخیره است")
        // Locking saves a backup on the phone and sets isDrawLocked on the server row before the
        // server is stopped.
        assertTrue(db { server.byId("raffles", 1)!!.getBoolean("isDrawLocked") })
        // The server is restarted in finally, so it is running again even when a step inside
        // fails.
        server.stop()
        try {
            // Code 12 for the first prize; with the server down, the draw is queued instead of
            // sent.
            nodes("کد برنده")[0].performTextInput("12")
            tap("ثبت برنده")
            waitShown("در صف ارسال به سرور")
            // The first card is drawn now: the remaining field is the second prize's.
            nodes("کد برنده")[0].performTextInput("678")
            tap("ثبت برنده")
            // Both draws must be queued, one label per prize card.
            waitFor { nodes("در صف ارسال به سرور").fetchSemanticsNodes().size == 2 }
            // Meanwhile invoice 2 (code 678) goes on the server.
            db { server.removeWhere("purchases") { it.optLong("id") == 2L } }
        } finally {
            server.start()
        }
        // While the draws were queued, no prize row on the server was changed.
        assertTrue(prizes().none { it.optBoolean("isDrawn") })
        // Opening the raffle again sends the queue.
        tapIcon("بازگشت")
        openRaffle()
        tap("جوایز")
        // When the raffle is opened again the queue is sent: code 12 lands on the first prize.
        // Code 678, whose invoice was removed, is reported as a conflict, and the second prize
        // stays undrawn.
        until { prizes()[0].optInt("winnerNumber") == 12 }
        waitText("اختلاف در ثبت‌های آفلاین")
        waitText("کد ۶۷۸: این کد فروخته نشده است")
        assertFalse(prizes()[1].optBoolean("isDrawn"))
    }
}
