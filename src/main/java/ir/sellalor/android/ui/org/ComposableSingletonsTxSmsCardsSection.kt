/*
 * Holds fixed Compose content for two lists, sender phone numbers and cards. For each list it
 * supplies an add-button body, a red-tinted delete icon, and the title, confirm and dismiss labels
 * of a delete confirmation. Each piece is a val in a singleton object, so callers reuse one lambda
 * instance rather than building a new one on each recomposition. The RowScope receivers mean those
 * pieces must be placed inside a Row-scoped slot.
 */
package ir.sellalor.android.ui.org

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTxSmsCardsSection {
    /**
     * The icon has no content description because the "Add" text after it labels it. The 4dp
     * spacer separates the icon from the text.
     */
    val addNumberButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text("افزودن", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * The error color at 70% alpha softens the tint. Accessibility services read "Delete number",
     * since the icon has no text.
     */
    val deleteNumberIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "حذف شماره",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
        )
    }

    val deleteNumberTitle: @Composable () -> Unit = { Text("حذف شماره\u200Cی فرستنده؟") }

    /**
     * The error color marks the destructive choice. The dismiss label below reads "Cancel".
     */
    val deleteNumberConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("حذف", color = MaterialTheme.colorScheme.error)
    }

    val deleteNumberDismissLabel: @Composable RowScope.() -> Unit = { Text("انصراف") }
    /**
     * Same content as addNumberButtonContent, kept as a separate instance for the card list.
     */
    val addCardButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text("افزودن", style = MaterialTheme.typography.labelMedium)
    }

    val deleteCardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "حذف کارت",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
        )
    }

    /**
     * Asks "Delete card?". The card labels that follow mirror the number dialog's labels.
     */
    val deleteCardTitle: @Composable () -> Unit = { Text("حذف کارت؟") }

    val deleteCardConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("حذف", color = MaterialTheme.colorScheme.error)
    }

    val deleteCardDismissLabel: @Composable RowScope.() -> Unit = { Text("انصراف") }
}
