/*
 * Supplies two reusable composable lambdas for the admin organizations screen: an end-of-list
 * spacer for a lazy list and an Add icon.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the admin organizations screen.
object AdminOrgsScreenSingletons {
    /**
     * At 72.dp, this spacer is much taller than the 16.dp list-end spacers on the billing screen.
     */
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(
                modifier = Modifier.height(72.dp),
            )
        }

    /**
     * Unlike the billing icons, this icon has a contentDescription, so screen readers announce it.
     */
    internal val addIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "کسب\u200cوکار جدید",
            )
        }
}
