/*
 * Renders one offline raffle list row as a clickable, full-width, rounded card. invoke picks the
 * raffle by index, hands it to OfflineRaffleDetails for the card body, and sends clicks to
 * onOpenOfflineRaffle with that raffle.
 */
package ir.sellalor.android.ui.raffles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.sellalor.android.data.model.Raffle

class OfflineItemContent(
    private val items: List<Raffle>,
    private val onOpenOfflineRaffle: (Raffle) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws, so the index must come from this same list.
        val raffle = items[index]
        val shape = RoundedCornerShape(18.dp)
        val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        val modifier = Modifier.fillMaxWidth()
        // Keyed on the callback and the raffle, so the lambda is rebuilt only when either one
        // changes.
        val onClick = remember(onOpenOfflineRaffle, raffle) { { onOpenOfflineRaffle(raffle) } }

        Card(
            modifier = modifier.clickable(onClick = onClick),
            shape = shape,
            colors = colors
        ) {
            OfflineRaffleDetails(raffle)
        }
    }
}
