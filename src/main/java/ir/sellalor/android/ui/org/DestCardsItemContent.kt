/*
 * Renders one entry of a string list as a lazy-list row: the caller passes the row index, the
 * string at that index is passed through fa and then ltr, and the result is shown as small text
 * inside a tinted surface with rounded corners.
 */
package ir.sellalor.android.ui.org

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.ltr

// Draws one destination card number as a small rounded label
internal class DestCardsItemContent(private val items: List<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
        val labelText = items[i]
        // Background and text colors come from the theme's surfaceVariant pair, so the label
        // follows the current color scheme.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = {
                // Text content
                Text(
                    ltr(fa(labelText)),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        )
    }
}
