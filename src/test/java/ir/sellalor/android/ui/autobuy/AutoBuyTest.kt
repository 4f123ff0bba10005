/*
 * Drives the auto-buy bot screens against the replacement server. It covers top-up requests by
 * status (approving, rejecting, matching to a bank SMS, restoring), bot factors with receipts and
 * refunds, and wallets with search, paging, ledger, chat, manual adjustment and suspension. It
 * also covers push refresh and notification settings. Every read or write of the server's rows
 * goes through db under the server's lock, and until polls such reads. botFactor seeds a purchase
 * and its ledger entry directly, and one test calls AutoBuyViewModel without the UI to check
 * older-chat paging.
 */
package ir.sellalor.android.ui.autobuy

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import ir.sellalor.android.ServerTest
import ir.sellalor.android.core.notify.PushMessagingService
import ir.sellalor.android.core.notify.PushSound
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import ir.sellalor.android.waitForText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Mobiles of users on the server; both OWNER and SELLER reach the bot tab.
 */
private const val OWNER = "09120000002"
private const val SELLER = "09120000003"

@RunWith(RobolectricTestRunner::class)
// Height only: a width qualifier makes a dialog with a text field never idle (robolectric#8460).
@Config(qualifiers = "h1600dp")
class AutoBuyTest : ServerTest() {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Opens the bot tab from its label and waits for the claimed-payment chip before any test
     * step.
     */
    private fun open(mobile: String = OWNER) {
        rule.loginByOtp(server, mobile)
        rule.onNodeWithText("ربات").performClick()
        rule.waitForText("ادعای پرداخت")
    }

    private fun click(text: String, index: Int = 0) {
        rule.waitForText(text)
        // The index chooses among equal labels in tree order, such as one button per card.
        rule.onAllNodesWithText(text)[index].performClick()
        rule.waitForIdle()
    }

    /** Shows a status tab and waits for one of its cards, named by its exact [state] label. */
    private fun status(chip: String, state: String) {
        click(chip)
        // The state label is matched exactly, so the chip's own text with its count does not
        // satisfy the wait.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(state).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The server changes its rows under its own monitor, so reads here take the same lock.
     */
    private fun <T> db(read: () -> T): T = synchronized(server) { read() }
    private fun row(table: String, id: Long): JSONObject = db { server.byId(table, id)!! }
    private fun until(cond: () -> Boolean) = rule.waitUntil(20_000) { db(cond) }
    private fun ledger(walletId: Long) = db { server.rows("botLedger").filter { it.optLong("walletId") == walletId } }

    /** A factor the bot bought for request 4 (wallet 2) with 100,000 rials of its wallet. */
    private fun botFactor(): Long = db {
        val p = server.insert("purchases", JSONObject().put("raffleId", 1).put("buyerUserId", 4).put("buyerDisplayName", "زهرا")
            .put("sellerUserId", 3).put("quantity", 2).put("codes", JSONArray(listOf(101, 102))).put("purchasedAt", "2025-03-13T12:41:00"))
        // 900020 = 1000020 − 100000 spent, matching the ledger row below.
        server.byId("botWallets", 2)!!.put("balanceRial", 900020)
        server.insert("botLedger", JSONObject().put("walletId", 2).put("amountRial", -100000).put("reason", "purchase")
            .put("balanceAfterRial", 900020).put("refType", "purchase").put("refId", p.getLong("id")))
        // Request 4 now points at the factor, so its card can open it.
        server.byId("topUpRequests", 4)!!.put("purchaseId", p.getLong("id"))
        p.getLong("id")
    }

    @Test
    fun requestsByStatusWithCounts() {
        open()
        rule.waitForText("حسن رضایی")
        rule.onNodeWithText("زهرا کریمی").assertExists()
        // The claimed-payment chip counts 2 requests.
        rule.onNodeWithText("ادعای پرداخت ۲").assertExists()
        status("ردشده ۱", "ردشده")
        rule.onNodeWithText("مهدی احمدی").assertExists()
        // The rejected tab hides the claimed request.
        assertEquals(0, rule.onAllNodesWithText("حسن رضایی").fetchSemanticsNodes().size)
    }

    @Test
    fun approveCreditsTheWalletAndRejectKeepsTheNote() {
        open()
        click("تأیید و شارژ", 0)
        // The second click confirms in the dialog.
        click("تأیید")
        until { row("topUpRequests", 1).optString("state") == "credited" }
        // The wallet gets the request's amount, and its single ledger row holds the same 500037.
        assertEquals(500037, row("botWallets", 1).optLong("balanceRial"))
        assertEquals(listOf(500037L), ledger(1).map { it.optLong("amountRial") })
        // The test waits for the credited card to leave, so that index 0 of the reject buttons is
        // request 2's.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("حسن رضایی").fetchSemanticsNodes().isEmpty() }
        click("رد", 0)
        rule.onNodeWithText("یادداشت (اختیاری)").performTextInput("واریز پیدا نشد")
        click("رد درخواست")
        until { row("topUpRequests", 2).optString("state") == "rejected" }
        assertEquals("واریز پیدا نشد", row("topUpRequests", 2).optString("resolveNote"))
        // Rejecting leaves wallet 2's balance as it was.
        assertEquals(1000020, row("botWallets", 2).optLong("balanceRial"))
    }

    @Test
    fun matchToABankTransaction() {
        db {
            // An open bank SMS whose 500037 rials equal request 1's amount, so it can be matched
            // to that request.
            server.insert("transactions", JSONObject().put("organizationId", 1).put("senderNumber", "+98700717")
                .put("body", "واریز ۵۰۰٬۰۳۷ ریال به کارت").put("amountRial", 500037).put("receivedAt", "2025-03-15T10:15:00")
                .put("status", "open").put("purchaseId", JSONObject.NULL).put("isBotPayment", false).put("archived", false))
        }
        open()
        click("اتصال به تراکنش بانکی", 0)
        click("واریز ۵۰۰٬۰۳۷ ریال به کارت")
        until { row("topUpRequests", 1).optString("state") == "credited" }
        assertEquals(1L, row("topUpRequests", 1).optLong("matchedTransactionId"))
        assertEquals("done", row("transactions", 1).optString("status"))
        assertEquals(500037, row("botWallets", 1).optLong("balanceRial"))
    }

    @Test
    fun restoreSendsARequestBackToReview() {
        open()
        status("ردشده ۱", "ردشده")
        click("بازگرداندن به صف بررسی")
        // Request 6 is the rejected one, and restoring it raises the claimed count from 2 to 3.
        until { row("topUpRequests", 6).optString("state") == "review" }
        rule.waitForText("ادعای پرداخت ۳")
    }

    @Test
    fun factorReceiptOpens() {
        botFactor()
        open()
        // The credited tab holds one request, whose card opens the seeded factor.
        status("شارژشده ۱", "شارژشده")
        click("زهرا کریمی")
        click("رسید")
        rule.waitForText("رسید خرید")
    }

    @Test
    fun cancelFactorWithRefundAfterTheCoinStep() {
        val pid = botFactor()
        // With correction tickets at 0, the cancel flow reaches the coin step.
        db { server.byId("organizations", 1)!!.put("correctionTicketBalance", 0) }
        val coins = row("organizations", 1).optLong("coinBalance")
        open(SELLER)
        status("شارژشده ۱", "شارژشده")
        click("زهرا کریمی")
        click("ابطال فاکتور")
        click("ابطال + برگشت به کیف پول")
        click("کسر از سکه")
        // The wait ends when the purchase row is gone or marked cancelled, because takeIf gives
        // non-null only for a live, uncancelled row.
        until { server.byId("purchases", pid)?.takeIf { !it.optBoolean("isCancelled") } == null }
        // The refund returns the 100000: 900020 + 100000 = 1000020.
        until { row("botWallets", 2).optLong("balanceRial") == 1000020L }
        assertEquals("refund", ledger(2).last().optString("reason"))
        assertTrue(row("organizations", 1).optLong("coinBalance") < coins)
    }

    @Test
    fun searchWalletsAndLoadTheNextPage() {
        db {
            // 60 extra wallets numbered 1 to 60 in Latin digits, all matching the search word.
            repeat(60) { i ->
                server.insert("botWallets", JSONObject().put("organizationId", 1).put("rubikaUserId", "u_t$i")
                    .put("displayName", "مشتری آزمایشی ${i + 1}").put("balanceRial", 0))
            }
        }
        open()
        click("کیف پول‌ها")
        rule.waitForText("حسن رضایی")
        rule.onNodeWithText("جستجوی نام، موبایل یا شناسه").performTextInput("آزمایشی")
        // The search has applied once the seeded name is gone.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("حسن رضایی").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("نمایش بیشتر (۱۰)"))
        click("نمایش بیشتر (۱۰)")
        // The button gives way to a spinner until the next page is in.
        rule.waitUntil(20_000) {
            rule.onAllNodes(hasText("نمایش بیشتر", substring = true) or hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        // The last wallet, numbered 60 in Latin digits as inserted, must now be reachable in the
        // list.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("مشتری آزمایشی 60"))
    }

    /** Wallet 1's chat: its 6 seed messages and 120 more, so a first page of 100 and an older one of 26. */
    private fun chatOf126Messages() = db {
        repeat(120) { i ->
            server.insert("botChats", JSONObject().put("walletId", 1).put("direction", "out").put("kind", "text")
                .put("text", "پیام شماره $i").put("createdAt", "2025-03-16T10:00:00"))
        }
    }

    @Test
    fun ledgerAndChatWithItsOlderPage() {
        chatOf126Messages()
        open()
        click("کیف پول‌ها")
        click("دفتر کیف", 1)
        rule.waitForText("شارژ کارت‌به‌کارت")
        rule.onNodeWithContentDescription("بستن").performClick()
        rule.waitForIdle()
        click("گفتگو", 0)
        click("پیام‌های قدیمی‌تر")
        // This seed message is among the older 26, since the first page of 100 holds only added
        // messages.
        rule.waitForText("سلام، کد قرعه‌کشی می‌خواهم")
    }

    @Test
    fun olderChatPageAskedTwiceIsAddedOnce() {
        chatOf126Messages()
        rule.loginByOtp(server, OWNER)
        // The ViewModel is created after the login, outside any screen.
        val vm = AutoBuyViewModel()
        fun settled(timeoutMs: Long = 20_000, cond: (AutoBuyUiState) -> Boolean) =
            rule.waitUntil(timeoutMs) { rule.waitForIdle(); cond(vm.ui.value) }
        vm.loadWallets()
        settled { s -> s.wallets.any { it.id == 1L } }
        vm.openChat(vm.ui.value.wallets.first { it.id == 1L })
        settled { it.chat != null }
        // A second tap before the first page is in would take the same cursor.
        vm.loadOlderChat()
        vm.loadOlderChat()
        // Settled once loading has stopped and at least all 126 messages are in.
        settled { !it.chatLoadingOlder && (it.chat?.size ?: 0) >= 126 }
        // A second page would follow the first at once.
        runCatching { settled(1_000) { it.chat!!.size > 126 } }
        val ids = vm.ui.value.chat!!.map { it.id }
        assertEquals(126, ids.size)
        // Sorted with no repeats means the older page was added once and in order.
        assertEquals(ids.sorted().distinct(), ids)
    }

    @Test
    fun adjustRefusesANonNumberThenMovesTheBalance() {
        open()
        click("کیف پول‌ها")
        click("اصلاح موجودی", 1)
        // A number written in words is refused with the error below.
        rule.onNodeWithText("مبلغ (ریال؛ منفی برای کسر)").performTextInput("دویست")
        click("ثبت")
        rule.waitForText("مبلغ را به عدد و غیر صفر وارد کنید")
        // Persian digits with a minus: 1000020 − 20 = 1000000.
        rule.onNodeWithText("مبلغ (ریال؛ منفی برای کسر)").performTextReplacement("-۲۰")
        click("ثبت")
        until { row("botWallets", 2).optLong("balanceRial") == 1000000L }
        assertEquals("manual", ledger(2).last().optString("reason"))
    }

    @Test
    fun suspendAndUnsuspend() {
        open()
        click("کیف پول‌ها")
        click("تعلیق", 0)
        until { row("botWallets", 1).optBoolean("isSuspended") }
        // After wallet 1 is suspended, two unsuspend buttons show, and the second one belongs to
        // wallet 3.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("رفع تعلیق").fetchSemanticsNodes().size == 2 }
        click("رفع تعلیق", 1)
        until { !row("botWallets", 3).optBoolean("isSuspended") }
    }

    @Test
    fun pushRefreshesTheListAndItsTapOpensTheTab() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The granted permission lets the service post its notification so it can be found below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        rule.waitForText("حسن رضایی")
        db {
            server.insert("topUpRequests", JSONObject().put("organizationId", 1).put("walletId", 2).put("state", "awaiting")
                .put("requestedRial", 700000).put("suffixRial", 1).put("claimedPaid", true).put("createdAt", "2025-03-16T08:00:00"))
        }
        // The push is delivered to the service directly, and the list refreshes from it with no
        // manual reload.
        Robolectric.setupService(PushMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("title" to "پرداخت تازه", "body" to "زهرا کریمی پرداخت را اعلام کرد")))
        rule.waitForText("۷۰۰,۰۰۱ ریال")
        click("دوره‌ها")
        // The test leaves the bot tab first, so the tap must bring it back.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("ربات خرید خودکار").fetchSemanticsNodes().isEmpty() }
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "پرداخت تازه" }
        val tap = shadowOf(n.contentIntent).savedIntent
        // The notification's saved intent is handed to the running activity as a new intent, as a
        // tap would do.
        rule.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        rule.waitForText("ربات خرید خودکار")
    }

    @Test
    fun notificationSettingsSave() {
        open()
        rule.onNodeWithContentDescription("تنظیم اعلان‌ها").performClick()
        click("صدور کد برای خریدار")
        // The switch saves at once, with no save button pressed.
        until { row("organizations", 1).optJSONObject("pushPreferences")?.optBoolean("codeIssued") == false }
        assertEquals(true, row("organizations", 1).getJSONObject("pushPreferences").optBoolean("paymentClaimed"))
        rule.onAllNodesWithContentDescription("پخش آزمایشی")[0].performClick()
        click("بی‌صدا")
        // The sound choice is read back from the context, not from the server.
        assertEquals(PushSound.KEY_MUTE, PushSound.current(ApplicationProvider.getApplicationContext()))
    }
}
