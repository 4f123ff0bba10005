/*
 * Holds RaffleTabTest, the base class shared with the prizes tests, and the purchases tests built
 * on it. The base logs in by OTP, opens the seeded raffle by its title and taps a tab. All its
 * waits poll for up to 20 seconds and idle compose first, and db reads the server while holding
 * the server object's monitor. The purchase tests cover finding an invoice from a credited bot
 * request, editing a buyer's contact, cancelling an invoice paid from coins, and sharing a receipt
 * as text, SMS, WhatsApp, dial and image.
 */
package ir.sellalor.android.ui.raffledetail

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ir.sellalor.android.ServerTest
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

private const val OWNER = "09120000002"
private const val SELLER = "09120000003"

/** Shared by the purchases and prizes tests: log in, open a tab of the seed's raffle, tap and wait. */
abstract class RaffleTabTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    /**
     * Runs read while holding the server object's monitor, so the read does not interleave with
     * other code synchronized on the server.
     */
    fun <T> db(read: () -> T): T = synchronized(server) { read() }
    /** Waits for [cond]; idling runs what the network answers posted to the main thread. */
    fun waitFor(cond: () -> Boolean): Unit = compose.waitUntil(20_000) { compose.waitForIdle(); cond() }
    /**
     * Like waitFor, but the condition reads server rows, so each check runs under db.
     */
    fun until(cond: () -> Boolean): Unit = waitFor { db(cond) }
    /**
     * Formats a code number with faCode at width 3, the form the tests look for on screen.
     */
    fun code(n: Int) = faCode(n, 3)
    fun nodes(text: String) = compose.onAllNodesWithText(text)
    fun shown(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()
    fun waitShown(text: String): Unit = waitFor { shown(text) }
    /**
     * Matches any node whose text contains text, unlike waitShown, which needs the whole text.
     */
    fun waitText(text: String): Unit = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until at least index + 1 nodes match. The collection is then queried again, because
     * nodes fetched during the wait may already be stale. Idling after the click lets the tap's
     * effects settle before the next step.
     */
    fun tapIn(all: () -> SemanticsNodeInteractionCollection, index: Int) {
        waitFor { all().fetchSemanticsNodes().size > index }
        all()[index].performClick()
        compose.waitForIdle()
    }
    fun tap(text: String, index: Int = 0) = tapIn({ nodes(text) }, index)
    fun tapIcon(description: String, index: Int = 0) = tapIn({ compose.onAllNodesWithContentDescription(description) }, index)
    /**
     * Limits matches to nodes inside a dialog, so a button whose label also appears on the screen
     * behind it is not picked.
     */
    fun dialogTap(text: String) = tapIn({ compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())) }, 0)

    /** The raffle's title itself: the middle of its card holds action buttons. */
    fun openRaffle() = tapIn({ compose.onAllNodesWithText("قرعه‌کشی بهار", useUnmergedTree = true) }, 0)

    /**
     * A login always starts this chain, so each test begins with a fresh session on the raffle
     * list.
     */
    fun openTab(mobile: String, tab: String) {
        compose.loginByOtp(server, mobile)
        openRaffle()
        tap(tab)
    }
}

@RunWith(RobolectricTestRunner::class)
// Height only: a width qualifier makes a dialog with a text field never idle (robolectric#8460).
@Config(qualifiers = "h1600dp")
class PurchasesTest : RaffleTabTest() {
    /**
     * Null once the invoice has been removed from the server.
     */
    private fun purchase(id: Long) = db { server.byId("purchases", id) }

    @Test
    fun factorLinkSearchesByInvoiceThenByMobile() {
        // Adds a new buyer with an invoice for code 77 and links the seeded bot top-up request 4
        // to invoice 1, whose buyer is seeded buyer 4.
        db {
            val u = server.insert("users", JSONObject().put("name", "زهرا").put("mobile", "09351234567").put("roleId", 2))
            server.insert("purchases", JSONObject().put("raffleId", 1).put("buyerUserId", u.getLong("id")).put("sellerUserId", 3)
                .put("quantity", 1).put("codes", JSONArray(listOf(77))).put("purchasedAt", "2025-03-13T10:00:00"))
            server.byId("topUpRequests", 4)!!.put("purchaseId", 1)
        }
        compose.loginByOtp(server, OWNER)
        tap("ربات")
        // Opens the credited filter, whose label carries its count of one request.
        tap("شارژشده ۱")
        // The credited request's own card (its state label), not the same buyer's one in the first list.
        waitShown("شارژشده")
        tap("زهرا کریمی")
        // The invoice link searches by the linked invoice. It shows invoice 1's codes, 12 and 345,
        // but not 678 (the same buyer's other invoice) or the new buyer's 77.
        tap("فاکتور در دوره")
        waitShown(code(345))
        assertTrue(shown(code(12)) && !shown(code(678)) && !shown(code(77)))

        tap("موبایل")
        // Searching by mobile prefix matches only the new buyer, so 77 appears and 345 goes.
        compose.onNode(hasSetTextAction()).performTextReplacement("0935")
        waitFor { shown(code(77)) && !shown(code(345)) }
    }

    @Test
    fun editContactRefusesBadMobile() {
        openTab(SELLER, "خریدها")
        waitShown(code(678))
        // Newest first: invoice 2, then 1.
        tapIcon("ویرایش مخاطب")
        // A mobile starting with 08 breaks the rule of 11 digits starting with 09, so the save
        // must be refused.
        compose.onNodeWithText("موبایل خریدار").performTextReplacement("08123456789")
        compose.onNodeWithText("نام/نیت نمایشی").performTextReplacement("علی آقا")
        tap("ذخیره")
        waitText("شماره موبایل باید ۱۱ رقم و با ۰۹ شروع شود")
        // The refused save left the server's display name unchanged.
        assertEquals("علی", purchase(2)!!.getString("buyerDisplayName"))
        compose.onNodeWithText("موبایل خریدار").performTextReplacement("09351234567")
        tap("ذخیره")
        until { purchase(2)!!.optString("buyerDisplayName") == "علی آقا" }
        assertEquals("09351234567", db { server.byId("users", purchase(2)!!.getLong("buyerUserId"))!!.getString("mobile") })
        // The buyer's other invoice still points at user 4, so the contact edit changed only
        // invoice 2's buyer.
        assertEquals(4L, purchase(1)!!.getLong("buyerUserId"))
    }

    @Test
    fun cancelInvoiceWithCoinsWhenNoTicketLeft() {
        // With no correction tickets left, cancelling must offer to pay with coins instead.
        db { server.byId("organizations", 1)!!.put("correctionTicketBalance", 0) }
        openTab(SELLER, "خریدها")
        waitShown(code(678))
        tapIcon("ابطال فاکتور و آزادسازی کدها")
        dialogTap("ابطال فاکتور")
        waitText("برگ اصلاح تمام شده - کسر از سکه؟")
        // The invoice still exists until the coin payment is confirmed.
        assertNotNull(purchase(2))
        dialogTap("کسر از سکه")
        until { purchase(2) == null }
        // The organization's coin balance shows the charge for the cancellation.
        assertEquals(490L, db { server.byId("organizations", 1)!!.getLong("coinBalance") })
        waitFor { !shown(code(678)) }
    }

    @Test
    fun receiptCopiedMaskedRevealedAndShared() {
        openTab(OWNER, "خریدها")
        waitShown(code(345))
        // Index 1 is the second receipt icon. Invoices are listed newest first, so it is invoice
        // 1, with codes 12 and 345.
        tapIcon("فاکتور", 1)
        waitText("رسید خرید")
        // Opening the receipt copies its text: the codes plus the buyer's mobile masked to its
        // last four digits, never the full number.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("${code(12)}، ${code(345)}") && clip.contains("•••• ۰۰۰۴") && !clip.contains("۰۹۱۲۰۰۰۰۰۰۴"))

        val activity = shadowOf(compose.activity)
        // Returns the next started intent, unwrapped from a chooser when the share went through
        // one.
        fun next(): Intent = activity.nextStartedActivity.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else it }
        tap("متن")
        assertTrue(next().getStringExtra(Intent.EXTRA_TEXT)!!.contains(code(345)))
        // Tapping the masked number reveals the full mobile, and the SMS text shared afterwards
        // carries it.
        compose.onNode(hasText("•••• ۰۰۰۴", substring = true) and hasClickAction()).performClick()
        waitText("۰۹۱۲۰۰۰۰۰۰۴")
        tap("پیامک")
        // The smsto URI holds the mobile in ASCII digits, while the message body holds it as shown
        // on screen.
        next().let { assertEquals(Uri.parse("smsto:09120000004"), it.data); assertTrue(it.getStringExtra("sms_body")!!.contains("۰۹۱۲۰۰۰۰۰۰۴")) }
        tap("واتساپ")
        // The WhatsApp link goes to the app's package and uses the mobile in international form.
        next().let { assertEquals("com.whatsapp", it.`package`); assertTrue(it.dataString!!.startsWith("https://wa.me/98912")) }
        tapIcon("تماس")
        assertEquals(Intent.ACTION_DIAL, next().action)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiptSharedAsImage() {
        openTab(OWNER, "خریدها")
        waitShown(code(345))
        tapIcon("فاکتور", 1)
        waitText("رسید خرید")
        // Draws the sheet once, as a screen does: that records the card in its layer.
        val sheet = (compose.onNodeWithText("رسید خرید").fetchSemanticsNode().root as ViewRootForTest).view
        // Draws on the UI thread into a bitmap the size of the sheet, so later image captures have
        // recorded content to read.
        compose.runOnUiThread { sheet.draw(Canvas(Bitmap.createBitmap(sheet.width, sheet.height, Bitmap.Config.ARGB_8888))) }
        tap("تصویر")
        val activity = shadowOf(compose.activity)
        // Building the image can finish after the tap returns, so the test waits until an activity
        // has been started.
        waitFor { activity.peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val send = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals("image/png" to "ir.sellalor.android.fileprovider", send.type to send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }
}
