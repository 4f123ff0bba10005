/*
 * Drives the Transactions screen end to end under Robolectric against the server that ServerTest
 * provides. Each test seeds rows through addTx, addCard or addBankNumber, then logs in and opens
 * the tab with openTransactions. It acts through the Compose finders, then polls the server's
 * tables with waitFor until the expected status, amount or archive flag appears. Every finder
 * waits first because the screen fills asynchronously, and taps go through helpers that narrow a
 * match to one node, since a click on an ambiguous matcher fails. SMS input arrives three ways: a
 * shared text intent, the FakeSmsInbox provider for backfill, and raw SMS-DELIVER broadcasts for
 * the listener.
 */
package ir.sellalor.android.ui.transactions

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import ir.sellalor.android.ServerTest
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.ltr
import ir.sellalor.android.mainActivityRule
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Mobiles handed to loginByOtp; openTransactions logs in as SELLER unless told otherwise.
 */
private const val OWNER = "09120000002"
private const val SELLER = "09120000003"
/**
 * Both the sender number that addBankNumber registers and the sender of the inbox rows and of the
 * broadcast PDUs.
 */
private const val BANK = "+98700717"

/** The phone's SMS inbox: (address, body, date) rows, answering the app's "date >= ?" query. */
class FakeSmsInbox : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers every query the same way, ignoring the uri, projection, selection text and sort: it
     * keeps the rows whose date is at or after the first selection argument, read as epoch millis,
     * in insertion order; a null args array throws.
     */
    override fun query(uri: Uri, p: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("address", "body", "date")).apply {
            rows.filter { it.third >= args!![0].toLong() }.forEach { addRow(arrayOf<Any>(it.first, it.second, it.third)) }
        }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are accepted and dropped: insert gives null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    /**
     * Shared by every instance and every test in the process, so a test must clear it before
     * adding rows, as backfillImportsInboxSmsSinceTheDate does.
     */
    companion object { val rows = mutableListOf<Triple<String, String, Long>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1200dp")
class TransactionsTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    /**
     * Polls cond through compose.waitUntil for up to ten seconds and fails the test on timeout;
     * every finder below waits this way.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(10_000) { cond() }
    /**
     * True when at least one node has the text, matched whole unless substring is set; it never
     * throws, so it suits polling.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String, substring: Boolean = false) = waitFor { shown(text, substring) }
    /**
     * Waits for the text, then clicks its node; onNodeWithText needs exactly one match, so two
     * nodes with the same text make the click fail.
     */
    private fun tap(text: String, substring: Boolean = false) {
        waitText(text, substring)
        compose.onNodeWithText(text, substring).performClick()
    }
    /** A status tab, whose label may carry a count. */
    private fun tapTab(label: String) = tap(SemanticsMatcher("tab $label") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("$label( [۰-۹]+)?").matches(it.text) }
    })
    /** A button of the transaction card that shows [body]. */
    private fun tapCard(body: String, button: SemanticsMatcher) = tap(button and hasParent(hasAnyChild(hasText(body))))
    /**
     * The matcher form of tap, so tabs and card buttons must also resolve to a single node when
     * clicked.
     */
    private fun tap(m: SemanticsMatcher) {
        waitFor { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(m).performClick()
    }
    /**
     * Limits the match to a dialog, because the confirming button often repeats the label of the
     * card or screen button that opened it.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Gives null once the row is deleted, which markDoneReopenWithCoinsDeleteAndArchive waits for.
     */
    private fun tx(id: Long) = server.byId("transactions", id)
    /**
     * Converts rial to the toman text the cards show: 1,500,000 rial gives faNum(150,000) followed
     * by the toman word.
     */
    private fun amount(rial: Long) = "${faNum(rial / 10)} تومان"

    /**
     * Inserts a transaction of organization 1 from a fixed sender for 1,000,000 rial, received
     * today at time, and returns its id; a later time makes the row newer, and a null purchaseId
     * or cardId is stored as JSON null.
     */
    private fun addTx(body: String, status: String = "pending", time: String = "09:00:00", cardId: Long? = null, purchaseId: Long? = null): Long =
        server.insert("transactions", JSONObject().put("organizationId", 1).put("senderNumber", "09121112222").put("body", body)
            .put("amountRial", 1_000_000L).put("receivedAt", "${LocalDate.now()}T$time").put("status", status)
            .put("purchaseId", purchaseId ?: JSONObject.NULL).put("isBotPayment", false).put("cardId", cardId ?: JSONObject.NULL)
            .put("archived", false)).getLong("id")

    /**
     * Adds an active card of organization 1 with an empty aliases array, which
     * editAmountSetCardAndLearnSender later expects to gain the sender.
     */
    private fun addCard(label: String): Long = server.insert("cards", JSONObject().put("organizationId", 1)
        .put("cardNumber", "6104337712345678").put("label", label).put("isActive", true).put("aliases", JSONArray())).getLong("id")

    /**
     * Registers BANK as a sender number of organization 1, under the label that the SMS settings
     * dialog later lists.
     */
    private fun addBankNumber() = server.insert("txNumbers", JSONObject().put("organizationId", 1).put("number", BANK).put("label", "ملت"))

    /** Logs in by OTP and opens the Transactions tab. */
    private fun openTransactions(mobile: String = SELLER) {
        compose.loginByOtp(server, mobile)
        // The bottom tab appears only after the OTP login has led to the main screen, hence the
        // wait before the click.
        waitFor { compose.onAllNodesWithContentDescription("تراکنش‌ها").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("تراکنش‌ها").performClick()
    }

    @Test
    fun sharedTextOpensImportSheetAndImports() {
        openTransactions()
        // Two blocks split by a blank line, so the sheet offers two SMS; only the first carries an
        // amount, 1,500,000 rial.
        val text = "بانک ملت\nواریز 1,500,000 ریال\nمانده 9,000,000\n\nبانک ملت\nرمز یکبار مصرف شما 1234"
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        compose.runOnUiThread {
            // onNewIntent is protected, so it is reached by reflection; the lookup is on Activity,
            // but invoke dispatches to the activity's override, run on the UI thread.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(compose.activity, share)
        }
        tap("درج ${faNum(2)} پیامک")
        // The block without an amount is sent and counted invalid by the server.
        waitText("${faNum(1)} پیامک اضافه شد، ${faNum(1)} نامعتبر")
        val rows = server.rows("transactions")
        // Only the valid block is stored.
        assertEquals(listOf(1_500_000L), rows.map { it.optLong("amountRial") })
        waitText(amount(1_500_000))
    }

    @Test
    fun manualTransactionAppearsInPending() {
        openTransactions()
        compose.onNodeWithContentDescription("افزودن دستی تراکنش").performClick()
        waitText("ثبت تراکنش")
        compose.onNodeWithText("شماره‌ی فرستنده").performTextInput("09121112222")
        // Entered in toman; the row the wait below looks for holds ten times that, 2,500,000 rial.
        compose.onNodeWithText("مبلغ (تومان)").performTextInput("250000")
        compose.onNodeWithText("یادداشت").performTextInput("پرداخت حضوری")
        compose.onNodeWithText("ثبت تراکنش").performClick()
        waitFor { server.rows("transactions").any { it.optLong("amountRial") == 2_500_000L && it.optString("status") == "pending" } }
        waitText("پرداخت حضوری")
        waitText(amount(2_500_000))
    }

    @Test
    fun approveRejectRestoreAndApproveAll() {
        val a = addTx("واریز اول")
        val b = addTx("واریز دوم", time = "10:00:00")
        openTransactions()
        waitText("واریز اول")
        tapCard("واریز اول", hasText("تأیید"))
        // Approving moves a transaction from pending to open.
        waitFor { tx(a)!!.optString("status") == "open" }
        tapCard("واریز دوم", hasText("رد"))
        // Rejecting needs a confirmation in the dialog and archives the row rather than deleting
        // it.
        dialogButton("رد")
        waitFor { tx(b)!!.optBoolean("archived") }
        tapTab("آرشیو")
        waitText("واریز دوم")
        tapCard("واریز دوم", hasText("بازیابی"))
        // Restoring clears the archive flag and returns the status to pending.
        waitFor { !tx(b)!!.optBoolean("archived") && tx(b)!!.optString("status") == "pending" }
        tapTab("در انتظار")
        // Back in pending at once, without waiting for the auto refresh.
        waitText("واریز دوم")
        // Only b is still pending, a having been approved, so approving all shows up as b becoming
        // open.
        tap("تأیید همه")
        dialogButton("تأیید همه")
        waitFor { tx(b)!!.optString("status") == "open" }
    }

    @Test
    fun markDoneReopenWithCoinsDeleteAndArchive() {
        // Zeroes the tickets up front so that the reopen below takes the coin path.
        server.byId("organizations", 1)!!.put("correctionTicketBalance", 0)
        val d = addTx("واریز باز", "open")
        // Linked to purchase 1, which reopening removes.
        val e = addTx("واریز فروخته", "done", purchaseId = 1)
        val f = addTx("واریز حذفی", "done", time = "11:00:00")
        openTransactions(OWNER)
        tapTab("انجام‌نشده")
        tapCard("واریز باز", hasText("انجام شد"))
        dialogButton("انجام شد")
        waitFor { tx(d)!!.optString("status") == "done" }

        tapTab("انجام‌شده")
        waitText("واریز فروخته")
        tapCard("واریز فروخته", hasText("برگرداندن"))
        dialogButton("برگردان")
        // No correction ticket left: the server asks (413) and the coins go once confirmed.
        waitText("برگ اصلاح تمام شده - کسر از سکه؟")
        dialogButton("کسر از سکه")
        waitFor { tx(e)!!.optString("status") == "open" }
        assertNull(server.byId("purchases", 1))
        assertEquals(490L, server.byId("organizations", 1)!!.optLong("coinBalance"))

        // The delete button has no text, so it is matched by its content description.
        tapCard("واریز حذفی", hasContentDescription("حذف"))
        dialogButton("حذف")
        waitFor { tx(f) == null }

        // The done tab now holds only d, with e reopened and f deleted, so d is the row the
        // archive action moves.
        compose.onNodeWithText("انتقال به آرشیو").performClick()
        dialogButton("انتقال به آرشیو")
        waitFor { tx(d)!!.optBoolean("archived") }
    }

    @Test
    fun editAmountSetCardAndLearnSender() {
        val card = addCard("کارت ملت")
        val g = addTx("واریز کارتی")
        openTransactions()
        waitText("واریز کارتی")
        tapCard("واریز کارتی", hasText("اصلاح مبلغ"))
        // Replaces the dialog's amount with 75,000 toman, stored as 750,000 rial.
        compose.onNode(hasText("مبلغ (تومان)") and hasAnyAncestor(isDialog())).performTextReplacement("75000")
        dialogButton("ذخیره")
        waitFor { tx(g)!!.optLong("amountRial") == 750_000L }

        tapCard("واریز کارتی", hasText("بدون کارت"))
        // The sender number is matched as the screen renders it, through fa and then ltr, and only
        // among selectable nodes.
        tap(hasText(ltr(fa("09121112222"))) and isSelectable())
        tap(hasText("کارت ملت") and isSelectable())
        waitFor { tx(g)!!.optLong("cardId") == card }
        // Assigning the card also records the sender among the card's aliases.
        waitFor { server.byId("cards", card)!!.getJSONArray("aliases").toString().contains("09121112222") }
    }

    @Test
    fun sortOrderIsSavedAndCardFilterNarrowsTheList() {
        val c1 = addCard("کارت ملت")
        val c2 = addCard("کارت ملی")
        addTx("واریز صبح", cardId = c1)
        addTx("واریز ظهر", time = "12:00:00", cardId = c2)
        openTransactions()
        waitText("واریز ظهر")
        // Vertical position in the root, used to compare the order of two cards.
        fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
        // The list starts oldest first: the 09:00 row sits above the 12:00 row.
        waitFor { y("واریز صبح") < y("واریز ظهر") }
        compose.onNodeWithContentDescription("قدیمی‌ترین اول").performClick()
        waitFor { y("واریز صبح") > y("واریز ظهر") }
        // After one click the newer row is on top and order_asc is stored false; the default of
        // true makes the check fail if nothing was written.
        assertFalse(listPrefs(compose.activity).getBoolean("order_asc", true))

        // Of the nodes showing the second card's label, this picks the one without the Selected
        // key, so the click has a single target.
        tap(hasText("کارت ملی") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected))
        waitFor { !shown("واریز صبح") && shown("واریز ظهر") }
    }

    @Test
    fun backfillImportsInboxSmsSinceTheDate() {
        addBankNumber()
        // Grants READ_SMS so that the app may query the inbox.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_SMS)
        val now = System.currentTimeMillis()
        FakeSmsInbox.rows.clear()
        // Three rows: the bank's from three days and one minute ago, and another sender's from one
        // minute ago.
        FakeSmsInbox.rows += Triple(BANK, "واریز 100,000 ریال سه روز پیش", now - 3 * 86_400_000L)
        FakeSmsInbox.rows += Triple(BANK, "واریز 200,000 ریال امروز", now - 60_000L)
        FakeSmsInbox.rows += Triple("+98999", "واریز 300,000 ریال از دیگری", now - 60_000L)
        // Registers the provider under the sms authority, where the Telephony SMS content URIs
        // point.
        Robolectric.setupContentProvider(FakeSmsInbox::class.java, "sms")
        openTransactions()
        compose.onNodeWithContentDescription("خواندن پیامک‌های قبلی").performClick()
        // Of the three rows only the bank's recent one is expected: the older one falls before the
        // chosen start, and the other sender is not registered.
        tap("دیروز")
        tap("جستجو در صندوق پیامک")
        waitText("${faNum(1)} پیامک پیدا شد:")
        tap("درج ${faNum(1)} پیامک در صف")
        waitFor { server.rows("transactions").any { it.optString("body") == "واریز 200,000 ریال امروز" } }
        // Exactly one row, at 200,000 rial.
        assertEquals(1, server.rows("transactions").size)
        assertEquals(200_000L, server.rows("transactions")[0].optLong("amountRial"))
    }

    @Test
    fun receiptOfASoldTransaction() {
        addTx("واریز فروخته", "done", purchaseId = 1)
        openTransactions()
        tapTab("انجام‌شده")
        tapCard("واریز فروخته", hasText("فاکتور"))
        waitText("رسید خرید")
        waitText(fa(345))
    }

    @Test
    fun sellForATransactionOpensTheRaffleWithTheSuggestedQuantity() {
        addTx("واریز برای فروش", "open")
        openTransactions()
        tapTab("انجام‌نشده")
        tapCard("واریز برای فروش", hasText("فروش کد"))
        // 1,000,000 rial at 50,000 toman a code.
        tap("قرعه‌کشی بهار — ${faNum(2)} کد")
        waitText("فروش کد · قرعه‌کشی بهار")
        compose.onNode(hasText("تعداد کد") and hasText("2")).assertExists()
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body, as the modem hands it to Android. */
    private fun deliverPdu(from: String, body: String): ByteArray {
        // Digits without the plus sign; the address length written below counts these digits, not
        // bytes.
        val digits = from.trimStart('+')
        // Swapped-nibble BCD: an odd count is padded with F, and each pair puts its second digit
        // in the high nibble, so 98700717 becomes 0x89 0x07 0x70 0x71.
        val bcd = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
            .map { ((it[1].digitToInt(16) shl 4) or it[0].digitToInt()).toByte() }
        // The UCS-2 body as big-endian UTF-16; the length byte before it holds its byte count, not
        // its character count.
        val ud = body.toByteArray(Charsets.UTF_16BE)
        val scts = byteArrayOf(0x52, 0x10, 0x10, 0x21, 0, 0, 0)
        // Assembles the fixed leading bytes, the digit count and address, fixed bytes, scts, then
        // the body length and the body.
        return byteArrayOf(0, 0x04, digits.length.toByte(), 0x91.toByte()) + bcd.toByteArray() + byteArrayOf(0, 0x08) +
            scts + byteArrayOf(ud.size.toByte()) + ud
    }

    private fun receiveSms(body: String) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu(BANK, body))).putExtra("format", "3gpp")
        compose.activity.sendBroadcast(intent)
        // Runs the queued broadcast so the app's receiver has handled it before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listeningUploadsIncomingSmsAndQueuesWhileTheServerIsDown() {
        addCard("کارت ملت")
        // Both permissions are granted so that the toggle below can turn listening on.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        openTransactions()
        // The cards load after the settings; the sender number is added once the screen holds them.
        waitText("کارت ملت")
        addBankNumber()
        compose.onNodeWithContentDescription("تنظیمات پیامک").performClick()
        waitText("شماره‌ی فرستنده‌ای تعریف نشده است")
        // The single toggleable node on the screen is the listening switch, or this click would
        // fail.
        compose.onNode(isToggleable()).performClick()
        waitText("بررسی خودکار پیامک بانکی فعال است", substring = true)
        waitText("شماره‌های فرستنده: ملت")
        dialogButton("بستن")

        receiveSms("واریز 300,000 ریال")
        waitFor { server.rows("transactions").any { it.optString("body") == "واریز 300,000 ریال" && it.optLong("amountRial") == 300_000L } }

        // With the server down the upload fails, and the SMS waits in the outbox of the
        // sms_listener preferences.
        server.stop()
        val prefs = compose.activity.getSharedPreferences("sms_listener", 0)
        try {
            receiveSms("واریز 400,000 ریال")
            waitFor { prefs.getString("outbox", "")!!.contains("واریز 400,000 ریال") }
        } finally {
            server.start()
        }
        // Back in the app: the outbox is flushed first.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { server.rows("transactions").any { it.optString("body") == "واریز 400,000 ریال" } }
        // The flush holds a lock of the whole process until it drops the sent SMS from the outbox;
        // a test that ended before would leave it held for the next ones.
        waitFor { compose.waitForIdle(); !prefs.getString("outbox", "")!!.contains("واریز 400,000 ریال") }
    }
}
