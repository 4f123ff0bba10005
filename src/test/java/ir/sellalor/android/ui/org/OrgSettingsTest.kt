/*
 * Exercises the business settings tab against the test server. It covers branding, adding and
 * managing operators, the sales report, prize profiles, buying coin packages, bot and auto-confirm
 * settings, and the default code pattern for new raffles. Each test logs in through openSettings
 * and drives fields found by their label or current text. It then polls server rows or the
 * organization with waitFor before asserting stored values. This waitFor does not idle the main
 * looper itself, so the package test steps frames by hand. Expected Persian digits are built with
 * faNum and fa so they match the screen.
 */
package ir.sellalor.android.ui.org

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.sellalor.android.ServerTest
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.ltr
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import ir.sellalor.android.waitForText
import ir.sellalor.server.nowIso
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val OWNER = "09120000002"

@RunWith(RobolectricTestRunner::class)
class OrgSettingsTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(20_000) { cond() }
    private fun node(text: String) = compose.onNodeWithText(text)
    private fun tap(text: String) {
        compose.waitForText(text)
        node(text).performScrollTo().performClick()
    }
    /**
     * Replacement, not input, so the field ends up holding exactly the given text.
     */
    private fun SemanticsNodeInteraction.type(text: String) = performScrollTo().performTextReplacement(text)
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun tapDesc(desc: String) {
        waitFor { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(desc).performScrollTo().performClick()
    }
    private fun press(label: String) {
        waitFor { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        // Unlike tapDesc, this clicks without scrolling first. It is used for the bar entries.
        compose.onNodeWithContentDescription(label).performClick()
    }
    /**
     * Read again on every access, so waits see the server's latest values. The !! fails if
     * organization 1 is missing.
     */
    private val org get() = server.byId("organizations", 1)!!

    /** Logs in as [mobile] and opens the settings tab. */
    private fun openSettings(mobile: String = OWNER) {
        compose.loginByOtp(server, mobile)
        press("تنظیمات")
        compose.waitForText("برندینگ و رسید")
    }

    private fun logout() {
        press("پروفایل")
        tap("خروج از حساب")
        dialogButton("خروج")
    }

    @Test
    fun brandingIsSavedAndReloaded() {
        openSettings()
        node("تلفن پشتیبانی").type("02112345678")
        node("سربرگ رسید").type("فروشگاه نمونه")
        tap("عمودی")
        tap("ذخیره‌ی برندینگ")
        // Waits on one field and then asserts the others, which relies on one save writing them
        // all.
        waitFor { org.optString("receiptTemplate") == "vertical" }
        assertEquals("02112345678", org.optString("supportPhone"))
        assertEquals("فروشگاه نمونه", org.optString("receiptHeader"))
        // Logging out and in again shows the phone number is reloaded from the server, not left
        // over in screen state.
        logout()
        openSettings()
        compose.waitForText("02112345678")
    }

    @Test
    fun sellerAddedByOtpLogsInAsStaff() {
        val mobile = "09120000009"
        openSettings()
        tap("افزودن اپراتور")
        node("موبایل اپراتور").performTextInput(mobile)
        tap("ارسال کد تأیید")
        compose.waitForText("نام اپراتور")
        node("نام اپراتور").performTextInput("سارا فروشنده")
        node("کد تأیید").performTextInput("00000")
        tap("افزودن")
        // A wrong code must be refused before the real one from lastOtp is entered.
        compose.waitForText("کد تأیید نادرست یا منقضی است")
        node("کد تأیید").type(server.lastOtp(mobile)!!)
        tap("افزودن")
        val user = { server.find("users") { it.optString("mobile") == mobile } }
        // Chains the user lookup into the membership lookup. A null at either step keeps the wait
        // going until the role reads Seller.
        waitFor { user()?.let { u -> server.find("memberships") { it.optLong("userId") == u.getLong("id") } }?.optString("role") == "Seller" }
        // The sheet closes and the list, loaded again, holds the seller.
        waitFor { compose.onAllNodesWithText("نام اپراتور").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("سارا فروشنده")
        logout()
        compose.loginByOtp(server, mobile)
        press("تراکنش‌ها")
        // After signing in as the new seller, no settings entry is shown.
        assertEquals(0, compose.onAllNodesWithContentDescription("تنظیمات").fetchSemanticsNodes().size)
    }

    @Test
    fun memberRenamedDeactivatedRemoved() {
        openSettings()
        val membership = { server.byId("memberships", 2) }
        tapDesc("ویرایش نام")
        // The name field is found inside the dialog by the name it currently holds.
        compose.onNode(hasText("رضا فروشنده") and hasAnyAncestor(isDialog())).performTextReplacement("رضا رضایی")
        dialogButton("ذخیره")
        waitFor { server.byId("users", 3)!!.optString("name") == "رضا رضایی" }
        // The dialog's own field holds the new name too.
        waitFor { compose.onAllNodesWithText("ویرایش نام اپراتور").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("رضا رضایی")
        tapDesc("فعال بودن اپراتور")
        // Membership 2 is the row that the switch and delete below act on.
        waitFor { membership()?.optBoolean("isActive") == false }
        compose.waitForText("غیرفعال")
        tapDesc("حذف اپراتور")
        dialogButton("حذف")
        waitFor { membership() == null }
        // The row has left the list once no node shows the new name.
        waitFor { compose.onAllNodesWithText("رضا رضایی").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun reportListsSellerSalesOfRaffle() {
        // A second raffle with a sale of the seller this month, beside the seed's three codes in the first.
        server.insert("raffles", JSONObject().put("organizationId", 1).put("name", "دوره‌ی تابستان").put("startNumber", 1)
            .put("endNumber", 99).put("codePrice", 20000).put("status", "Active").put("creationDate", nowIso()))
        server.insert("purchases", JSONObject().put("raffleId", 2).put("buyerUserId", 4).put("sellerUserId", 3)
            .put("quantity", 1).put("codes", JSONArray(listOf(7))).put("purchasedAt", nowIso()))
        openSettings()
        tap("گزارش فروش")
        // Only one code counts for the current month.
        compose.waitForText("این ماه: ${faNum(1)} کد")
        tap("همه")
        // The totals cover both raffles. The three codes of the first make 150,000 toman, as
        // checked below, and the new code adds its 20,000 price, giving 4 codes and 170,000.
        compose.waitForText("مجموع: ${faNum(4)} کد · ${faNum(170_000)} تومان")
        tap("همه‌ی دوره‌ها")
        compose.waitForText("قرعه‌کشی بهار")
        node("قرعه‌کشی بهار").performClick()
        compose.waitForText("مجموع: ${faNum(3)} کد · ${faNum(150_000)} تومان")
        // The seller's row for the chosen raffle shows 3 codes across 2 invoices, and tapping it
        // expands the row.
        tap("${faNum(3)} کد · ${faNum(2)} فاکتور")
        // The expanded row names the raffle beside the selector.
        waitFor { compose.onAllNodesWithText("قرعه‌کشی بهار").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun prizeProfileCreatedEditedDeleted() {
        openSettings()
        val profiles = { server.rows("prizeProfiles") }
        tap("پروفایل جدید")
        node("نام پروفایل").performTextInput("جوایز عید")
        node("عنوان جایزه").performTextInput("سکه طلا")
        node("مبلغ (تومان)").performTextInput("5000000")
        tap("ذخیره")
        waitFor { profiles().size == 1 }
        val item = profiles()[0].getJSONArray("items").getJSONObject(0)
        // The amount typed as text must be stored as the number 5,000,000.
        assertEquals("سکه طلا" to 5_000_000L, item.getString("title") to item.getLong("amount"))
        tapDesc("ویرایش پروفایل")
        // The profile name field is found by its label and overwritten.
        node("نام پروفایل").type("جوایز نوروز")
        tap("ذخیره")
        waitFor { profiles().firstOrNull()?.optString("name") == "جوایز نوروز" }
        tapDesc("حذف پروفایل")
        dialogButton("حذف")
        waitFor { profiles().isEmpty() }
    }

    @Test
    fun buyingPackageOpensPaymentPageAndLeavesWallet() {
        openSettings()
        compose.waitForText("بسته‌ی ویژه‌ی فروشگاه")
        // The old package is not offered in the list.
        assertEquals(0, compose.onAllNodesWithText("بسته‌ی قدیمی").fetchSemanticsNodes().size)
        // Index 0 buys the first package listed.
        compose.onAllNodesWithText("خرید")[0].performScrollTo().performClick()
        waitFor { server.rows("coinPurchases").isNotEmpty() }
        val purchase = server.rows("coinPurchases").single()
        // The page opens on the next frames after the answer; waitUntil's checks don't run them.
        val activity = shadowOf(compose.activity)
        // Steps up to 100 rounds of idle plus 100 ms, about ten seconds in all, for a started
        // activity. firstNotNullOf throws if none ever appears.
        val intent = (1..100).firstNotNullOf { compose.waitForIdle(); Thread.sleep(100); activity.nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW to purchase.getString("paymentUrl"), intent.action to intent.dataString)
        // The purchase stays Pending and the balance stays at 500, so starting a payment leaves
        // the wallet unchanged.
        assertEquals("Pending" to 500L, purchase.getString("status") to org.getLong("coinBalance"))
    }

    @Test
    fun botSettingsSaved() {
        openSettings()
        // Two card numbers on separate lines are stored together as one string.
        node("شماره کارت‌های مقصد").type("6037991234567890\n6219861012345678")
        // The second number appears in Persian digits inside left-to-right marks once the field
        // has taken the text.
        compose.waitForText(ltr(fa("6219861012345678")))
        node("نام صاحب کارت").type("مریم مالکی")
        node("مهلت پرداخت (دقیقه)").type("30")
        tapDesc("خرید خودکار با ربات")
        tap("ذخیره‌ی تنظیمات ربات")
        val bot = { org.optJSONObject("autoBuySettings") }
        // The server writes the fields one by one under its lock; the switch comes first.
        waitFor { synchronized(server) { bot()?.optBoolean("autoBuyEnabled") == true } }
        // The payment window is stored as the integer 30.
        assertEquals("مریم مالکی" to 30, bot()!!.getString("cardHolder") to bot()!!.getInt("topUpTtlMinutes"))
        assertEquals("6037991234567890\n6219861012345678", bot()!!.getString("cardNumber"))
    }

    @Test
    fun senderNumberAndCardAddedAndCardToggled() {
        openSettings()
        // The summary row first shows auto-confirm off with zero sender numbers and zero cards.
        tap("تأیید خودکار خاموش · ${faNum(0)} شماره‌ی فرستنده · ${faNum(0)} کارت")
        compose.waitForText("شماره‌های فرستنده‌ی پیامک")
        // Index 0 is the sender numbers section's add button. The card section's add button is
        // index 1 below.
        compose.onAllNodesWithText("افزودن")[0].performScrollTo().performClick()
        node("شماره‌ی فرستنده").performTextInput("+98700717")
        node("برچسب (اختیاری)").performTextInput("بانک ملت")
        tap("ثبت")
        waitFor { server.rows("txNumbers").any { it.optString("number") == "+98700717" } }
        compose.waitForText(ltr(fa("+98700717")))
        compose.onAllNodesWithText("افزودن")[1].performScrollTo().performClick()
        node("شماره کارت").performTextInput("6037991234567890")
        tap("ثبت")
        waitFor { server.rows("cards").size == 1 }
        tapDesc("فعال بودن کارت")
        // The switch flips the new card to inactive on the server.
        waitFor { !server.rows("cards")[0].optBoolean("isActive") }
    }

    @Test
    fun defaultCodePatternUsedByNewRaffle() {
        openSettings()
        compose.waitForText("کدهای ${faNum(3)} رقمی")
        // The switch is found as a sibling of the 3-digit codes label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("کدهای ${faNum(3)} رقمی"))).performScrollTo().performClick()
        compose.waitForText("ذخیرهٔ الگوی ${faNum(3)} رقمی")
        // Only the first count field is filled in.
        compose.onAllNodesWithText("تعداد کد")[0].performScrollTo().performTextInput("4")
        tap("ذخیرهٔ الگوی ${faNum(3)} رقمی")
        // The pattern is stored under the key 3 in codePatterns, with pairEvery set to 4.
        waitFor { org.optJSONObject("codePatterns")?.optJSONObject("3")?.optInt("pairEvery") == 4 }
        press("دوره‌ها")
        press("دوره جدید")
        node("نام دوره").performTextInput("دوره‌ی پاییز")
        node("تعداد کدها").performTextInput("900")
        tap("ایجاد دوره")
        waitFor { server.find("raffles") { it.optString("name") == "دوره‌ی پاییز" } != null }
        val pattern = server.find("raffles") { it.optString("name") == "دوره‌ی پاییز" }!!.getJSONObject("codePattern")
        // A 900-code raffle created afterwards picks up the saved 3-digit pattern: it is enabled,
        // with pairEvery 4.
        assertEquals(true to 4, pattern.getBoolean("enabled") to pattern.getInt("pairEvery"))
    }
}
