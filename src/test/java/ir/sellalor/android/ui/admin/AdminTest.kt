/*
 * Drives the admin screens end to end against the replacement server, then checks the server's
 * rows directly. It covers creating and editing organizations, coin packages, gateway and manual
 * crediting of purchases, invoices, invoice sharing and settings. Small helpers wrap the compose
 * rule: each waits for its target, some idle the main looper while polling, and dialog buttons
 * wait both for the dialog to appear and for it to close. AdminRoutesTest skips the UI and calls
 * admin paths over HTTP with a session made on the server.
 */
package ir.sellalor.android.ui.admin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.sellalor.android.ServerTest
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import ir.sellalor.android.waitForText
import ir.sellalor.server.nowIso
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Mobiles of users found on the server: ADMIN sees the admin tabs and OWNER is refused them. SHOP
 * is the name shown for organization 1.
 */
private const val ADMIN = "09120000001"
private const val OWNER = "09120000002"
private const val SHOP = "فروشگاه نمونه"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AdminTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    // The main looper is run too: a form that launches on Dispatchers.Main waits there.
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun tap(text: String) {
        compose.waitForText(text)
        // Scrolling is tried and its failure ignored, since performScrollTo throws when no
        // scrolling container holds the node; the click happens either way.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Waits for the label, then matches by substring, so a label such as the one cut at its open
     * parenthesis needs only its start.
     */
    private fun field(label: String) = compose.waitForText(label).let { compose.onNodeWithText(label, substring = true) }
    /**
     * This replaces rather than appends, so the old text goes and an empty string clears the
     * field.
     */
    private fun SemanticsNodeInteraction.type(text: String) = performScrollTo().performTextReplacement(text)
    private fun dialogButton(text: String) {
        // The dialog opened by the last tap is laid out before it takes a touch.
        waitFor { compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        // Some dialogs stay open until the app has handled the answer: a user waits for them to close.
        waitFor { compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty() }
    }
    /** The [button] of the card that shows [title]. */
    private fun cardButton(title: String, button: String) {
        compose.waitForText(title)
        // The button is matched as a child of a node that also has a child with the title, so the
        // right card's button is clicked among many that look alike.
        compose.onNode(hasText(button) and hasParent(hasAnyChild(hasText(title)))).performScrollTo().performClick()
    }
    private fun tab(label: String) {
        waitFor { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performClick()
    }
    private fun open(tabLabel: String, mobile: String = ADMIN) {
        compose.loginByOtp(server, mobile)
        tab(tabLabel)
    }
    /**
     * This is a getter, so every read fetches organization 1 again.
     */
    private val shop get() = server.byId("organizations", 1)!!
    private fun addInvoice(coins: Int) = server.insert("invoices", JSONObject().put("organizationId", 1).put("amountToman", 90_000)
        .put("coins", coins).put("bonusTickets", 0).put("status", "Pending").put("creationDate", nowIso()))
        .also { it.put("invoiceNumber", "INV-${it.getLong("id")}") }

    @Test
    fun createdOrganizationsOwnerLogsInAsOwner() {
        open("کسب\u200cوکارها")
        compose.waitForText(SHOP)
        compose.onNodeWithContentDescription("کسب\u200cوکار جدید").performClick()
        field("نام کسب\u200cوکار *").type("کافه")
        // An invalid slug and a four-digit mobile go in first, so the form must refuse before the
        // valid values are typed.
        field("نامک (انگلیسی").type("!!!")
        field("موبایل مالک *").type("0912")
        tap("ایجاد کسب\u200cوکار")
        compose.waitForText("الزامی است")
        field("نامک (انگلیسی").type("cafe-1")
        field("موبایل مالک *").type("09125550000")
        field("نام مالک").type("سارا")
        tap("ایجاد کسب\u200cوکار")
        // The row shows up from a server thread, so the test polls until the slug appears.
        waitFor { server.find("organizations") { it.optString("slug") == "cafe-1" } != null }
        val org = server.find("organizations") { it.optString("slug") == "cafe-1" }!!
        // The platform's initial coins (100 in the seed) go to the new organization.
        assertEquals("کافه" to 100L, org.optString("name") to org.optLong("coinBalance"))

        // Logging out and back in as the new owner shows that creating the organization made a
        // user with that mobile and name.
        tab("پروفایل")
        tap("خروج از حساب")
        dialogButton("خروج")
        compose.loginByOtp(server, "09125550000")
        compose.waitForText("کافه")
        waitFor { compose.onAllNodesWithContentDescription("تنظیمات").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("سارا", server.find("users") { it.optString("mobile") == "09125550000" }!!.optString("name"))
    }

    @Test
    fun organizationEditedDeactivatedAndThresholdReset() {
        open("کسب\u200cوکارها")
        tap("ویرایش")
        field("نام کسب\u200cوکار *").type("فروشگاه نو")
        field("انقضای اشتراک").type("2030-01-31")
        field("کارمزد خرید خودکار").type("3")
        field("هشدار کمبود سکه").type("50")
        // Index 1 picks the second toggle on the sheet, so the order of the switches there decides
        // which one is clicked.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick() // the bot switch
        tap("ذخیره تغییرات")
        // The server sets the name first and the other fields after it, under its lock.
        waitFor { synchronized(server) { shop.optString("name") == "فروشگاه نو" } }
        assertEquals("2030-01-31", shop.optString("subscriptionExpireDate"))
        // 3 and 50 were typed; botEnabled false shows the switch went from on to off.
        assertEquals(listOf(3, 50, false), listOf(shop.optInt("autoBuyFeePerCode"), shop.optInt("lowCoinAlertThreshold"), shop.optBoolean("botEnabled")))
        // The sheet closes and the list reloads (showing the new name) before a user taps a card again.
        waitFor { compose.onAllNodesWithText("ذخیره تغییرات").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithText("فروشگاه نو").fetchSemanticsNodes().isNotEmpty() }
        tap("غیرفعال")
        waitFor { !shop.optBoolean("isActive", true) }
        // A clickable activate button replaces the deactivate one once the list reloads.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("فعال") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // A blank threshold goes back to the platform default; the form keeps the organization inactive.
        tap("ویرایش")
        field("هشدار کمبود سکه").type("")
        tap("ذخیره تغییرات")
        waitFor { shop.isNull("lowCoinAlertThreshold") }
        assertEquals(false, shop.optBoolean("isActive", true))
    }

    @Test
    fun packageCreatedEditedDeactivatedDeleted() {
        open("صورتحساب")
        tap("بسته\u200cی جدید")
        field("عنوان بسته").type("بسته طلایی")
        field("تعداد سکه").type("1000")
        field("قیمت (تومان)").type("900000")
        tap("ایجاد بسته")
        waitFor { server.find("coinPackages") { it.optString("title") == "بسته طلایی" } != null }
        val pkg = server.find("coinPackages") { it.optString("title") == "بسته طلایی" }!!
        // A new package starts active with the typed coin count.
        assertEquals(1000 to true, pkg.optInt("coins") to pkg.optBoolean("isActive"))
        // The sheet's title field holds the package's title too: the reloaded list shows it once the sheet is gone.
        waitFor { compose.onAllNodesWithText("ایجاد بسته").fetchSemanticsNodes().isEmpty() }

        cardButton("بسته طلایی", "ویرایش")
        field("قیمت (تومان)").type("800000")
        tap("ذخیره تغییرات")
        // Only the price was retyped, and the edit sheet must be gone before the next card button
        // is tapped.
        waitFor { pkg.optLong("priceToman") == 800_000L }
        waitFor { compose.onAllNodesWithText("ویرایش بسته").fetchSemanticsNodes().isEmpty() }
        cardButton("بسته طلایی", "غیرفعال\u200cسازی")
        waitFor { !pkg.optBoolean("isActive") }
        cardButton("بسته طلایی", "حذف")
        // The delete needs a dialog confirmation; the row disappears first, then its card.
        dialogButton("حذف")
        waitFor { server.find("coinPackages") { it.optString("title") == "بسته طلایی" } == null }
        waitFor { compose.onAllNodesWithText("بسته طلایی").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pendingPurchaseStaysPendingOnVerifyAndIsCreditedByHand() {
        // A Pending purchase of 500 coins and 2 bonus tickets for organization 1.
        val p = server.insert("coinPurchases", JSONObject().put("organizationId", 1).put("packageTitle", "بسته ویژه")
            .put("coins", 500).put("bonusTickets", 2).put("amountToman", 400_000).put("status", "Pending")
            .put("purchaseNumber", "CP-1").put("creationDate", nowIso()))
        open("صورتحساب")
        tap("خریدهای آنلاین")
        tap("استعلام از درگاه")
        waitFor { server.rows("gatewayVerifications").size == 1 }
        // The gateway was asked once, yet the purchase stays Pending and the balance stays at its
        // 500.
        assertEquals("Pending" to 500L, p.optString("status") to shop.optLong("coinBalance"))

        tap("شارژ دستی")
        dialogButton("تأیید و شارژ")
        waitFor { p.optString("status") == "Paid" }
        // Manual crediting adds the purchase: 500 + 500 = 1000 coins, and the ticket balance rises
        // by the 2 bonus tickets to 5.
        assertEquals(1000L to 5, shop.optLong("coinBalance") to shop.optInt("correctionTicketBalance"))
    }

    @Test
    fun invoiceFromOrganizationConfirmedAndAnotherCancelled() {
        // A second Pending invoice of 50 coins, to be cancelled later.
        val other = addInvoice(coins = 50)
        open("کسب\u200cوکارها")
        tap("فاکتورها")
        // The invoice list opens filtered to SHOP.
        compose.waitForText("فقط «$SHOP»")
        tap("صدور فاکتور")
        field("مبلغ (تومان)").type("300000")
        field("تعداد سکه").type("300")
        field("تیکت هدیه").type("1")
        tap("صدور")
        // The server numbers a new invoice after inserting it, both under its lock: read it under that lock.
        waitFor { synchronized(server) { server.rows("invoices").size == 2 } }
        val inv = synchronized(server) { server.rows("invoices").last() }
        assertEquals(1L to "Pending", inv.optLong("organizationId") to inv.optString("status"))

        cardButton("فاکتور ${fa(inv.optString("invoiceNumber"))}", "تأیید واریز")
        dialogButton("تأیید واریز")
        waitFor { inv.optString("status") == "Paid" }
        // 500 + 300 = 800 coins, and the ticket balance rises by the 1 gift ticket to 4.
        assertEquals(800L to 4, shop.optLong("coinBalance") to shop.optInt("correctionTicketBalance"))
        cardButton("فاکتور ${fa(other.optString("invoiceNumber"))}", "ابطال")
        dialogButton("ابطال فاکتور")
        waitFor { other.optString("status") == "Cancelled" }
        // Cancelling the other invoice credits none of its 50 coins.
        assertEquals(800L, shop.optLong("coinBalance"))
    }

    /**
     * Native graphics make drawing the sheet really render into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun invoicePreviewSharedAsImage() {
        addInvoice(coins = 50)
        open("صورتحساب")
        tap("فاکتورها")
        tap("پیش\u200cنمایش")
        // Draws the sheet once, as a screen does: that records the card in its layer.
        compose.waitForText("فاکتور خرید سکه")
        // The sheet lives in its own window, so its root view is found from a node inside it.
        val sheet = (compose.onNodeWithText("فاکتور خرید سکه").fetchSemanticsNode().root as ViewRootForTest).view
        // The drawing runs on the UI thread, as views require, and the bitmap is then dropped.
        compose.runOnUiThread { sheet.draw(Canvas(Bitmap.createBitmap(sheet.width, sheet.height, Bitmap.Config.ARGB_8888))) }
        tap("اشتراک تصویر")
        val activity = shadowOf(compose.activity)
        // The chooser may start a little after the tap, so the test polls for it.
        waitFor { activity.peekNextStartedActivity() != null }
        val chooser = activity.nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to "image/png", chooser.action to send.type)
        @Suppress("DEPRECATION")
        assertNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun settingsSaved() {
        open("صورتحساب")
        tap("تنظیمات")
        field("سکه\u200cی اولیه").type("250")
        field("درصد تیکت هدیه").type("15")
        field("پشتیبانی").type("02100000000")
        tap("ذخیره تنظیمات")
        // The settings object is taken once and then read under the server's lock while the save
        // lands.
        val settings = server.db.getJSONObject("settings")
        waitFor { synchronized(server) { settings.optInt("initialCoins") == 250 } }
        // initialTickets was not in the form and keeps its 2.
        assertEquals(listOf(2, 15, "02100000000"), listOf(settings.optInt("initialTickets"), settings.optInt("ticketBonusPercent"), settings.optString("supportContact")))
    }
}

/** The admin paths refuse everyone but admins. */
@RunWith(RobolectricTestRunner::class)
class AdminRoutesTest : ServerTest() {
    /**
     * Calls the server over HTTP without the app. The session cookie comes from newSession for
     * that user, so no OTP login is needed.
     */
    private fun status(method: String, path: String, mobile: String): Int {
        val user = server.find("users") { it.optString("mobile") == mobile }!!
        val c = URL("${server.baseUrl}/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Cookie", "sid=${server.newSession(user.getLong("id"))}")
        // Reading responseCode sends the request and returns the status, 403 included, without
        // throwing.
        return c.responseCode
    }

    @Test
    fun onlyAdminsReachAdminPaths() {
        val p = server.insert("coinPurchases", JSONObject().put("organizationId", 1).put("coins", 500).put("status", "Pending"))
        assertEquals(403, status("GET", "api/admin/organizations", OWNER))
        assertEquals(403, status("POST", "api/admin/billing/purchases/${p.getLong("id")}/force-confirm", OWNER))
        // The refused force-confirm leaves the purchase Pending and the balance at 500.
        assertEquals("Pending" to 500L, p.optString("status") to server.byId("organizations", 1)!!.optLong("coinBalance"))
        assertEquals(200, status("GET", "api/admin/billing/settings", ADMIN))
    }
}
