/*
 * Holds fixed composable lambdas for the raffle detail screen's icons, dialog button labels,
 * dialog text and chip labels. Each is a val in a singleton object, so each lambda instance is
 * created once and reused rather than rebuilt on every recomposition. Lambdas with a RowScope
 * receiver fit slots that supply a row scope, such as Material3 button content, while the plain
 * ones fit untyped slots like icons, titles or text.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// region small composable lambdas of the raffle detail screen
internal object ComposableSingletons {

    /**
     * The contentDescription strings here and on the other icons are what accessibility services
     * announce.
     */
    val BackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت")
    }
    val PrintIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Print, contentDescription = "چاپ جدول کدها")
    }
    /**
     * The RowScope receiver is unused inside the body but lets this lambda be passed where row
     * content is expected.
     */
    val StatusDialogCloseLabel: @Composable RowScope.() -> Unit = {
        Text("بستن")
    }
    /**
     * Text, a 4dp gap and a 15dp-high icon sit side by side in the receiver's row, all tinted with
     * the theme's error color.
     */
    val ReleaseConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("آزادسازی", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(4.dp))
        Icon(
            Icons.Default.Eco,
            contentDescription = "برگ اصلاح",
            modifier = Modifier.height(15.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    val ReleaseDismissLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }
    /**
     * Uses a fixed ARGB color instead of a theme color, so it does not follow color scheme
     * changes; CancelReservationChipLabel uses the same value.
     */
    val CancelReservationConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("لغو رزرو", color = Color(0xFFB45309))
    }
    val CancelReservationDismissLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }
    val CancelReservationText: @Composable () -> Unit = {
        Text("پیش\u200cنمایش فروش لغو و همه\u200cی کدهای این رزرو آزاد می\u200cشوند.")
    }
    /**
     * Same layout as ReleaseConfirmLabel, with a different icon and text.
     */
    val CoinReleaseConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("کسر از سکه", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(4.dp))
        Icon(
            Icons.Default.Paid,
            contentDescription = "سکه",
            modifier = Modifier.height(15.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    val CoinReleaseDismissLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }
    val CoinReleaseTitle: @Composable () -> Unit = {
        Text("برگ اصلاح تمام شده - کسر از سکه؟")
    }
    /**
     * Has no RowScope receiver, unlike the dialog labels; the 10dp by 6dp padding forms the chip's
     * inner spacing, matching ReleaseChipLabel.
     */
    val CancelReservationChipLabel: @Composable () -> Unit = {
        Text(
            text = "لغو رزرو",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color(0xFFB45309), style = MaterialTheme.typography.labelSmall
        )
    }
    val ReleaseChipLabel: @Composable () -> Unit = {
        Text(
            text = "آزادسازی",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
// endregion
