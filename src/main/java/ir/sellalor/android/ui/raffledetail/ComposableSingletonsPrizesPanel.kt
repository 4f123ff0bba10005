/*
 * Holds fixed Compose lambdas for a prize panel: a bottom spacer for a lazy list, Persian dialog
 * titles, body text and button labels, and small icons. Each is a val created once with the
 * object, so every read returns the same lambda instance rather than a new one. RowScope lambdas
 * fit slots whose receiver is a row, and plain ones fit slots with no receiver. None take
 * parameters, and colors are read from MaterialTheme only when a lambda runs.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPrizesPanel {
    /**
     * The LazyItemScope receiver lets this be passed as the content of a lazy list item.
     */
    val BottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        // Empty list item that only adds 72dp of space
        Spacer(Modifier.height(72.dp))
    }

    val ClearWinnerTitle: @Composable () -> Unit = {
        Text("پاک کردن برنده؟")
    }

    /**
     * Confirm labels for destructive actions use the theme's error color, while dismiss labels
     * keep the default text color.
     */
    val ClearWinnerConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("پاک کردن", color = MaterialTheme.colorScheme.error)
    }

    val ClearWinnerDismissLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    val DeletePrizeTitle: @Composable () -> Unit = {
        Text("حذف جایزه؟")
    }

    val DeletePrizeConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("حذف", color = MaterialTheme.colorScheme.error)
    }

    val DeletePrizeDismissLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    val UnlockTitle: @Composable () -> Unit = {
        Text("باز کردن دوره؟")
    }

    val UnlockText: @Composable () -> Unit = {
        Text("با باز شدن دوره، فروش و تغییر کدها دوباره آزاد می\u200cشود و نسخه\u200cی پشتیبان این گوشی نامعتبر می\u200cشود.\n\nبعد از تغییرات، دوباره «بستن دوره» را بزنید.")
    }

    val UnlockConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("باز کردن دوره", color = MaterialTheme.colorScheme.error)
    }

    val UnlockDismissLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف")
    }

    val SyncWarningsTitle: @Composable () -> Unit = {
        Text("اختلاف در ثبت\u200cهای آفلاین")
    }

    val SyncWarningsConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("متوجه شدم")
    }

    /**
     * The string argument is the icon's accessibility description, and the size is 14dp here and
     * 12dp for the winner-name icon.
     */
    val EditPrizeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, "ویرایش", Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * The error color at 0.6 alpha gives a faded error tint.
     */
    val ClearWinnerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "حذف", Modifier.size(14.dp), MaterialTheme.colorScheme.error.copy(alpha = 0.6f))
    }

    val EditWinnerNameIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, "ویرایش نام", Modifier.size(12.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
