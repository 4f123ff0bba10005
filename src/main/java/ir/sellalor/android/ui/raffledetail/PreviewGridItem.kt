/*
 * Draws one clickable preview cell for a lazy grid, labelled with the item's code; clicking adds
 * that code unless the UI is busy.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PreviewGridItem(scope: LazyGridItemScope, index: Int, items: List<Any>, ui: SellUiState, vm: SellViewModel) {
    // Items that are not a Number throw ClassCastException.
    val n = (items[index] as Number).toInt()
    // Keyed remember keeps one callback per vm and n across recompositions.
    Surface(modifier = Modifier.clickable(enabled = !ui.busy, onClick = remember(vm, n) { addCodeAction(vm, n) }), shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) { PreviewCodeLabel(n, vm) }
}
