/*
 * Holds prebuilt composable lambdas for the auto-buy screens: icons, dialog titles, button labels,
 * list empty states, list-end spacers and small badges. Screens pass these properties straight
 * into Material slot parameters. The receiver type of each property decides which slot it fits: no
 * receiver for titles, icons and badges, RowScope for button content, and LazyItemScope for list
 * items. Each lambda reads MaterialTheme when it is composed, so its colours and typography follow
 * whatever theme surrounds the place it is used.
 */
package ir.sellalor.android.ui.autobuy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ir.sellalor.android.ui.common.EmptyState

/**
 * Each lambda here captures no state, so one instance is shared by every call site and
 * recomposition instead of a new lambda per call. Renaming a property breaks every place that
 * reads it.
 */
object AutoBuyScreenSingletons {
    /**
     * The 22.dp size and the neutral onSurfaceVariant tint keep this icon quieter than
     * playPreviewIcon, which uses primary. The Persian content description is what screen readers
     * announce.
     */
    internal val notificationSettingsIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Notifications, "تنظیم اعلان‌ها", modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    /**
     * It has no receiver, so it matches a plain () -> Unit slot such as a dialog title.
     */
    internal val cancelFactorTitle: @Composable (() -> Unit) = { Text(text = "ابطال این فاکتور؟") }

    /**
     * The RowScope receiver lets this fill a button's content slot. The error colour marks both
     * cancel choices as destructive, unlike the neutral "انصراف" dismiss buttons.
     */
    internal val cancelWithRefundLabel: @Composable (RowScope.() -> Unit) = { Text(text = "ابطال + برگشت به کیف پول", color = MaterialTheme.colorScheme.error) }

    /**
     * It uses the same error colour and RowScope receiver as cancelWithRefundLabel and differs
     * only in its text, so one dialog can offer both cancel choices side by side.
     */
    internal val cancelWithoutRefundLabel: @Composable (RowScope.() -> Unit) = { Text(text = "ابطال بدون برگشت وجه", color = MaterialTheme.colorScheme.error) }

    /**
     * It sets no colour, so it takes the content colour of whatever button it is placed in.
     */
    internal val cancelFactorDismissLabel: @Composable (RowScope.() -> Unit) = { Text(text = "انصراف") }

    internal val coinChargeTitle: @Composable (() -> Unit) = { Text(text = "برگ اصلاح تمام شده - کسر از سکه؟") }

    /**
     * The error colour groups the coin deduction with the other destructive confirmations in this
     * object.
     */
    internal val coinChargeConfirmLabel: @Composable (RowScope.() -> Unit) = { Text(text = "کسر از سکه", color = MaterialTheme.colorScheme.error) }

    /**
     * It has the same text as cancelFactorDismissLabel but is a separate instance, so editing one
     * does not change the other dialog.
     */
    internal val coinChargeDismissLabel: @Composable (RowScope.() -> Unit) = { Text(text = "انصراف") }

    /**
     * The LazyItemScope receiver makes this usable as a single list item, shown when the list is
     * empty.
     */
    internal val requestsEmptyState: @Composable (LazyItemScope.() -> Unit) = { EmptyState(Icons.Default.SmartToy, "درخواستی نیست", "درخواست‌های خرید خودکار خریداران روبیکا اینجا می‌آیند") }

    /**
     * It is meant to be added as the final item of the requests list, leaving 8.dp below the last
     * entry.
     */
    internal val requestsListEndSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(8.dp)) }

    /**
     * White bold text has no background of its own, so its contrast depends on the surface it is
     * placed on. The padding gives it a badge shape.
     */
    internal val claimedPaidBadge: @Composable (() -> Unit) = { Text(text = "کاربر می‌گوید پرداخت کرده!", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }

    /**
     * It uses the same EmptyState layout as requestsEmptyState and changes only the icon and the
     * two texts.
     */
    internal val walletsEmptyState: @Composable (LazyItemScope.() -> Unit) = { EmptyState(Icons.Default.AccountBalanceWallet, "کیف پولی نیست", "کاربران ربات روبیکا با اولین پیام کیف پول می‌سازند") }

    /**
     * It is identical to requestsListEndSpacer but kept separate for the wallets list.
     */
    internal val walletsListEndSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(8.dp)) }

    /**
     * It shares claimedPaidBadge's padding, weight and labelSmall style, so both badges have the
     * same shape. The text colour, however, is a fixed literal and does not follow the theme.
     */
    internal val suspendedBadge: @Composable (() -> Unit) = { Text(text = "تعلیق‌شده", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFFB91C1C), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }

    /**
     * Its primary tint and 20.dp size set it apart from the neutral 22.dp notification icon.
     */
    internal val playPreviewIcon: @Composable (() -> Unit) = { Icon(Icons.Default.PlayArrow, "پخش آزمایشی", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary) }

    /**
     * The auto-mirrored arrow flips with layout direction, so it points the right way in the
     * right-to-left Persian UI.
     */
    internal val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    /**
     * The 14/7 dp padding and labelMedium style make this label larger than the 8/3 dp badges.
     */
    internal val olderMessagesLabel: @Composable (() -> Unit) = { Text(text = "پیام‌های قدیمی‌تر", modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium) }

}
