/*
 * Holds prebuilt composable lambdas for the admin billing UI, covering labels, dialog titles,
 * icons, a menu item and list-end spacers, each stored as a val so every caller gets the same
 * instance. The receiver type sets where each lambda fits: RowScope ones match button content
 * slots, LazyItemScope ones match LazyListScope item content, and plain ones match icon, title or
 * menu-text slots. Labels tinted with the error colour read MaterialTheme.colorScheme at
 * composition time, so they follow whichever theme is active.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the admin billing screen.
object AdminBillingScreenSingletons {
    /**
     * Each lambda captures nothing, so it is built once here and reused.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "حذف",
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * The tint is a fixed ARGB literal created inside the lambda, and the null contentDescription
     * makes accessibility services treat the icon as decorative.
     */
    internal val bonusTicketIcon: @Composable () -> Unit =
        {
            val ecoTint = Color(0xFF0284C7)
            Icon(
                imageVector = Icons.Default.Eco,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ecoTint,
            )
        }

    /**
     * Plain title slot content with no styling, so the enclosing dialog decides the text style.
     */
    internal val forceConfirmTitle: @Composable () -> Unit =
        {
            Text(
                text = "شارژ دستی خرید؟",
            )
        }

    /**
     * Uses the same 18.dp size as bonusTicketIcon, but the tint comes from AmberC at package level
     * instead of a local Color.
     */
    internal val coinsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Paid,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AmberC,
            )
        }

    /**
     * Passed as the content of an item call, it adds 16.dp of blank space after the last package
     * entry.
     */
    internal val packagesListEndSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(
                modifier = Modifier.height(16.dp),
            )
        }

    internal val deletePackageTitle: @Composable () -> Unit =
        {
            Text(
                text = "حذف بسته؟",
            )
        }

    /**
     * Uses the theme error colour, as deleteLabel does.
     */
    internal val forceConfirmLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "تأیید و شارژ",
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * The three cancel labels are identical but kept separately, so editing one leaves the others
     * unchanged.
     */
    internal val deletePackageDismissLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "انصراف",
            )
        }

    internal val forceConfirmDismissLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "انصراف",
            )
        }

    internal val invoiceActionDismissLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "انصراف",
            )
        }

    internal val globalOrgMenuItem: @Composable () -> Unit =
        {
            Text(
                text = "سراسری - همه\u200cی کسب\u200cوکارها",
            )
        }

    /**
     * This is the same 16.dp spacer as packagesListEndSpacer, kept as a separate instance.
     */
    internal val purchasesListEndSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(
                modifier = Modifier.height(16.dp),
            )
        }

    internal val invoicesListEndSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(
                modifier = Modifier.height(16.dp),
            )
        }
}
