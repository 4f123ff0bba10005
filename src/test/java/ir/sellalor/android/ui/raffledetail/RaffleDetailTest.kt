/*
 * Exercises the raffle detail screen against the test server: paging and filtering the codes
 * table, selling through reservations, picking a stored buyer by mobile, releasing a sold code for
 * coins, cancelling a reservation, selling from a bank transaction, and parsing expiry times.
 * Helpers find nodes by text and poll with compose idling for up to 20 seconds. Server rows are
 * read directly to check what each step stored, so every check waits until the screen has shown
 * the result of its request.
 */
package ir.sellalor.android.ui.raffledetail

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.sellalor.android.ServerTest
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import java.time.Duration
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val OWNER = "09120000002"
private const val SELLER = "09120000003"

// A tall screen, so a page of codes shows more than its first rows.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class RaffleDetailTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    // Idling runs what the network answers posted to the main thread.
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); cond() }
    /**
     * Counts the matching text nodes, optionally by substring, with no waiting.
     */
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun waitText(text: String, substring: Boolean = false) = waitFor { count(text, substring) > 0 }
    /**
     * Waits until the text exists, then clicks the first match.
     */
    private fun tap(text: String, substring: Boolean = false) {
        waitText(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
    }
    /**
     * onNode needs exactly one match, so the label must be unique within the dialog.
     */
    private fun dialogTap(text: String) {
        waitFor { compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }
    private fun code(n: Int) = faCode(n, 3)
    private fun ints(a: JSONArray) = List(a.length()) { a.getInt(it) }
    /**
     * Every code sold in raffle 1, taken from all its purchases.
     */
    private fun raffleCodes() = server.rows("purchases").filter { it.optLong("raffleId") == 1L }.flatMap { ints(it.getJSONArray("codes")) }
    /**
     * Every code held by any reservation, in the order the rows store them.
     */
    private fun reserved() = server.rows("reservations").flatMap { ints(it.getJSONArray("codes")) }

    /** Logs in and opens the seed's raffle from the raffles tab (staff start there). */
    private fun openRaffle(mobile: String) {
        compose.loginByOtp(server, mobile)
        tap("قرعه‌کشی بهار")
        waitText("جدول کدها")
    }

    @Test
    fun codesPageFilterAndPhone() {
        openRaffle(OWNER)
        // 999 codes at 100 per page make 10 pages, and code 101 opening page 2 confirms the
        // 100-row page size.
        waitText("صفحه ۱ از ۱۰")
        waitText(code(1))
        tap("بعدی")
        waitText("صفحه ۲ از ۱۰")
        waitText(code(101))
        tap("فروخته")
        // The sold filter leaves only the three seeded sold codes (12, 345 and 678), which fit on
        // one page.
        waitText("صفحه ۱ از ۱")
        waitText(code(345))
        assertEquals(0, count(code(1)))
        // All three sold codes belong to buyer 4, so each row shows the same masked mobile.
        assertEquals(3, count("•••• ۰۰۰۴", substring = true))
        compose.onNodeWithContentDescription("نمایش کامل شماره‌ها").performClick()
        waitText("۰۹۱۲۰۰۰۰۰۰۴", substring = true)
        assertEquals(0, count("•••• ۰۰۰۴", substring = true))
    }

    @Test
    fun sellThreeCodesToNewBuyer() {
        openRaffle(SELLER)
        tap("فروش کد")
        waitText("موبایل خریدار")
        // Eleven digits that do not start with 09 must be flagged as invalid.
        compose.onNodeWithText("موبایل خریدار").performTextInput("12345678901")
        waitText("شماره موبایل نامعتبر است")
        compose.onNodeWithText("موبایل خریدار").performTextReplacement("09351234567")
        waitFor { count("شماره موبایل نامعتبر است") == 0 }
        compose.onNodeWithText("نام | نیت خریدار").performTextReplacement("زهرا")
        compose.onNodeWithText("تعداد کد").performTextReplacement("3")
        tap("رزرو و پیش\u200cنمایش")
        waitText("۳ کد رزرو شد")
        val first = reserved()
        assertEquals(3, first.size)
        // Removing the first preview row frees the first reserved code, so the stored reservation
        // must equal first.drop(1).
        compose.onAllNodesWithContentDescription("حذف")[0].performClick()
        // The preview follows each answer (and takes clicks again) before the next step.
        waitText("۲ کد رزرو شد")
        assertEquals(first.drop(1), reserved())
        // The smallest code that is neither sold nor among the first reserved codes, so the
        // removed code is never added back.
        val add = (1..999).first { it !in raffleCodes() && it !in first }
        compose.onNodeWithText("افزودن کد با شماره").performTextInput("$add")
        tap("افزودن")
        waitText("۳ کد رزرو شد")
        assertTrue(add in reserved())
        tap("تأیید فروش")
        waitText("رسید خرید")
        assertTrue(reserved().isEmpty())
        val sale = server.rows("purchases").last()
        val sold = ints(sale.getJSONArray("codes"))
        // The sale stores the two kept codes plus the added one, sorted.
        assertEquals(first.drop(1).plus(add).sorted(), sold)
        assertEquals("09351234567", server.byId("users", sale.getLong("buyerUserId"))!!.getString("mobile"))
        // The seller is user 3, the account that logged in.
        assertEquals(3L, sale.getLong("sellerUserId"))
        // The receipt opens with its text copied: the codes sold.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains(sold.joinToString("، ") { code(it) }))
    }

    @Test
    fun storedBuyerPickedByMobileKeepsTheNameTypedAfter() {
        openRaffle(SELLER)
        tap("فروش کد")
        waitText("موبایل خریدار")
        // The buyer search waits 300 ms after a keystroke; the sheet's clock moves only when told.
        fun searched(cond: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond() }
        val nameField = hasText("نام | نیت خریدار")
        compose.onNodeWithText("موبایل خریدار").performTextInput("09120000004")
        // Typing a stored buyer's mobile fills the name field with that buyer's name.
        searched { compose.onAllNodes(nameField and hasText("علی خریدار")).fetchSemanticsNodes().isNotEmpty() }
        // The name's own search lists the buyer again, but only a typed mobile picks one.
        compose.onNode(nameField).performTextReplacement("علی")
        searched { count("خریداران پیشین") > 0 }
        // The name search lists earlier buyers but does not pick one, so the field keeps exactly
        // the text typed.
        assertEquals(1, compose.onAllNodes(nameField and hasText("علی")).fetchSemanticsNodes().size)
    }

    @Test
    fun releaseSoldCodeWithCoinsWhenNoTicketLeft() {
        server.byId("organizations", 1)!!.put("correctionTicketBalance", 0)
        openRaffle(SELLER)
        tap("فروخته")
        waitText(code(12))
        tap("آزادسازی")
        // Waits for four nodes with this label, then taps the second one, which the test expects
        // to release code 12.
        waitFor { count("آزادسازی") == 4 }
        compose.onAllNodesWithText("آزادسازی")[1].performClick()
        dialogTap("آزادسازی")
        waitText("برگ اصلاح تمام شده - کسر از سکه؟")
        // The code stays sold until the coin payment is confirmed.
        assertTrue(12 in raffleCodes())
        dialogTap("کسر از سکه")
        waitFor { 12 !in raffleCodes() }
        assertEquals(490L, server.byId("organizations", 1)!!.getLong("coinBalance"))
        waitFor { count(code(12)) == 0 }
    }

    @Test
    fun cancelReservation() {
        // A reservation of codes 7 and 8 that expires 600,000 ms (10 minutes) from now, so it is
        // still live during the test.
        server.insert("reservations", JSONObject().put("raffleId", 1).put("sellerUserId", 3).put("buyerMobile", "09351234567")
            .put("buyerName", "زهرا").put("codes", JSONArray(listOf(7, 8))).put("expiresAtMs", System.currentTimeMillis() + 600_000))
        openRaffle(OWNER)
        tap("در حال رزرو")
        waitText(code(8))
        tap("لغو رزرو")
        dialogTap("لغو رزرو")
        waitFor { server.rows("reservations").isEmpty() }
        waitFor { count(code(7)) == 0 }
    }

    @Test
    fun sellFromTransactionLinksIt() {
        // An open, unlinked transaction received today, so the seller's transactions list shows it
        // as not yet done.
        val tx = server.insert("transactions", JSONObject().put("organizationId", 1).put("senderNumber", "09121112222")
            .put("body", "واریز 1,500,000 ریال").put("amountRial", 1_500_000L).put("receivedAt", "${LocalDate.now()}T09:00:00")
            .put("status", "open").put("purchaseId", JSONObject.NULL).put("isBotPayment", false)
            .put("cardId", JSONObject.NULL).put("archived", false)).getLong("id")
        compose.loginByOtp(server, SELLER)
        waitFor { compose.onAllNodesWithContentDescription("تراکنش‌ها").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("تراکنش‌ها").performClick()
        tap("انجام‌نشده", substring = true)
        tap("فروش کد")
        tap("قرعه‌کشی بهار — ۳ کد")
        waitText("موبایل خریدار")
        compose.onNodeWithText("موبایل خریدار").performTextInput("09351234567")
        tap("رزرو و پیش\u200cنمایش")
        waitText("۳ کد رزرو شد")
        tap("تأیید فروش")
        waitText("رسید خرید")
        // The link is written after the sale, so the test waits for purchaseId to be set, then
        // checks that it names the newest purchase.
        waitFor { !server.byId("transactions", tx)!!.isNull("purchaseId") }
        assertEquals(server.rows("purchases").last().getLong("id"), server.byId("transactions", tx)!!.getLong("purchaseId"))
    }

    @Test
    fun expiresAtReadsWithAndWithoutOffset() {
        // The same instant in UTC and at a +03:30 offset: 01:43:20 minus 3 h 30 m is 22:13:20 on
        // the day before, which is 1,700,000,000 seconds.
        assertEquals(1_700_000_000L, expiresAtEpoch("2023-11-14T22:13:20Z"))
        assertEquals(1_700_000_000L, expiresAtEpoch("2023-11-15T01:43:20+03:30"))
        val local = java.time.LocalDateTime.of(2023, 11, 14, 22, 13, 20)
        // A time without an offset is read in the system's default zone.
        assertEquals(local.atZone(java.time.ZoneId.systemDefault()).toEpochSecond(), expiresAtEpoch("2023-11-14T22:13:20"))
        // A null time gives 0.
        assertEquals(0L, expiresAtEpoch(null))
    }
}
