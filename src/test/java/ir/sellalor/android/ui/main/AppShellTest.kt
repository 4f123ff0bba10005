/*
 * Checks the app shell through the main activity against the test server: one-time-code login, the
 * update gate, which bottom tabs each role gets, logout, leaving a business, and a start while the
 * server is down. Tab checks read the bottom bar's semantics and compare them, in order, with
 * MainTab labels once they settle. NoServerStartTest orders its rules so the server is stopped
 * before the activity launches and started again afterwards.
 */
package ir.sellalor.android.ui.main

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.sellalor.android.ServerTest
import ir.sellalor.android.data.auth.SessionCache
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import ir.sellalor.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest : ServerTest() {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Matches every node whose semantics role is Tab, which is how the bottom bar's items are told
     * apart from other nodes.
     */
    private val tabItem = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** The bottom bar's tabs in order: the selected one shows its label, the others their icon's description. */
    private fun tabLabels() = rule.onAllNodes(tabItem).fetchSemanticsNodes().map { n ->
        (n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).first()
    }

    private fun assertTabs(vararg shown: MainTab) {
        val want = shown.map { it.label }
        // A timeout is swallowed so that assertEquals reports the actual tab list instead of a
        // bare timeout.
        runCatching { rule.waitUntil(20_000) { tabLabels() == want } }
        assertEquals(want, tabLabels())
    }

    /**
     * Finds the profile tab by its content description, the form tabLabels reads for a tab that is
     * not selected.
     */
    private fun openProfile() = rule.onNode(tabItem and hasContentDescription(MainTab.Profile.label)).performClick()

    @Test
    fun wrongOtpShowsTheServerMessageAndClearsTheCode() {
        rule.waitForText("دریافت کد")
        // The mobile is typed in Persian digits, while lastOtp is looked up in Latin digits, so
        // the login must convert them.
        rule.onNodeWithText("شماره موبایل").performTextInput("۰۹۱۲۰۰۰۰۰۰۴")
        rule.onNodeWithText("دریافت کد").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("کد ورود").fetchSemanticsNodes().isNotEmpty() }
        val real = server.lastOtp("09120000004")!!
        // Picks whichever of the two wrong codes differs from the real one.
        rule.onNodeWithText("کد ورود").performTextInput(if (real == "11111") "22222" else "11111")
        rule.onNodeWithText("ورود").performClick()
        rule.waitForText("کد تأیید نادرست یا منقضی است")
        // Both counts are zero only if the wrong code was cleared from the field.
        rule.onAllNodesWithText("11111").assertCountEquals(0)
        rule.onAllNodesWithText("22222").assertCountEquals(0)
        rule.onNodeWithText("کد ورود").performTextInput(real)
        rule.onNodeWithText("ورود").performClick()
        assertTabs(MainTab.MyCodes, MainTab.Profile)
    }

    @Test
    fun updateGateForcedBlocksAndOptionalAsks() {
        server.setAppVersion(latestCode = 30, minimumCode = 25)
        // Recreating the activity runs startup again against the new version values.
        rule.activityRule.scenario.recreate()
        rule.waitForText("دانلود و نصب نسخه‌ی جدید")
        // The login button is absent while the forced update screen is up.
        rule.onAllNodesWithText("دریافت کد").assertCountEquals(0)

        server.setAppVersion(latestCode = 30, minimumCode = 1)
        rule.activityRule.scenario.recreate()
        rule.waitForText("نسخه‌ی جدید منتشر شد")
        rule.onNodeWithText("بعداً").performClick()
        rule.waitForText("دریافت کد")
    }

    @Test
    fun ownerSeesStaffTabsAndWalletThenLogsOut() {
        rule.loginByOtp(server, "09120000002")
        assertTabs(MainTab.Raffles, MainTab.Transactions, MainTab.AutoBuy, MainTab.OrgSettings, MainTab.Profile)
        rule.waitForText("۵۰۰")
        rule.onNodeWithText("۵۰۰").performClick()
        rule.waitForText("کیف پول کسب‌وکار")
        // Index 0 is taken because more than one node can carry this text.
        rule.onAllNodesWithText("بستن")[0].performClick()
        openProfile()
        rule.onNodeWithText("خروج از حساب").performClick()
        rule.onNodeWithText("خروج").performClick()
        rule.waitForText("دریافت کد")
        // Nothing is left for an offline start to log the departed user back in with.
        assertNull(SessionCache.load())
    }

    @Test
    fun sellerLeavingTheBusinessLosesStaffTabs() {
        rule.loginByOtp(server, "09120000003")
        assertTabs(MainTab.Raffles, MainTab.Transactions, MainTab.AutoBuy, MainTab.Profile)
        openProfile()
        rule.onNodeWithText("خروج از کسب‌وکار").performClick()
        rule.onNodeWithText("خروج").performClick()
        assertTabs(MainTab.MyCodes, MainTab.Profile)
        // Leaving must delete this seller's membership row on the server, not just hide the tabs.
        assertNull(server.rows("memberships").firstOrNull { it.optLong("userId") == 3L })
    }

    @Test
    fun adminSeesOrgsAndBilling() {
        rule.loginByOtp(server, "09120000001")
        assertTabs(MainTab.MyCodes, MainTab.Orgs, MainTab.Billing, MainTab.Profile)
    }

    @Test
    fun buyerSeesTheirCodes() {
        rule.loginByOtp(server, "09120000004")
        rule.waitForText("۳۴۵")
        rule.waitForText("۶۷۸")
        // Both codes shown belong to two purchase rows of this buyer.
        assertEquals(2, server.rows("purchases").count { it.optLong("buyerUserId") == 4L })
    }
}

/** The app started while the server is down: the no-server screen, then a retry once it is up. */
@RunWith(RobolectricTestRunner::class)
class NoServerStartTest : ServerTest() {
    /**
     * Order 0 wraps the activity rule, so the server is stopped before the app launches and
     * started again after the test.
     */
    @get:Rule(order = 0)
    val serverDown = object : ExternalResource() {
        override fun before() = server.stop()
        override fun after() {
            server.start()
        }
    }

    @get:Rule(order = 1)
    val rule = mainActivityRule()

    @Test
    fun noServerScreenThenRetryReachesLogin() {
        rule.waitForText("تلاش مجدد")
        // The server is started before retrying, so the retry finds it up.
        server.start()
        rule.onNodeWithText("تلاش مجدد").performClick()
        rule.waitForText("دریافت کد")
    }
}
