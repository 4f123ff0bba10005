/*
 * Renders a list of purchases from a view model's UI state, with each purchase shown as a card
 * that lists its codes as chips. MyPurchasesScreen collects the model's `ui` flow and picks one of
 * three branches: a loader, an empty state, or a lazy list of PurchaseCard items. PurchaseCard
 * only reads fields of one Purchase and formats them with the `fa`, `faDateTime`, `faCode` and
 * `faNum` helpers. When no model is passed in, the default one is built by a factory that gives
 * MyPurchasesViewModel the RaffleApi object.
 */
package ir.sellalor.android.ui.purchases

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.core.util.faDateTime
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.data.model.Purchase
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.EmptyState
import ir.sellalor.android.ui.common.LoadingBox

/**
 * The default argument asks the current ViewModelStoreOwner for a MyPurchasesViewModel, so the
 * same instance survives recomposition and configuration changes, and the factory runs only when
 * none exists yet.
 */
@Composable
internal fun MyPurchasesScreen(
    model: MyPurchasesViewModel = viewModel(
        factory = viewModelFactory { initializer { MyPurchasesViewModel(RaffleApi) } }
    ),
) {
    // With lifecycle-aware collection the flow is collected only while the owner is at least
    // STARTED, and each new `ui` value recomposes this screen.
    val ui by model.ui.collectAsStateWithLifecycle()

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(12.dp))
        Text(
            "کدهای من",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))

        // Branch order matters: `loading` is checked first, so a list that is still empty during
        // loading shows the loader instead of the empty-state message.
        when {
            ui.loading -> LoadingBox()
            ui.list.isEmpty() -> EmptyState(Icons.Default.Star, "هنوز کدی برای شما ثبت نشده")
            else -> {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keying by `id` lets the LazyColumn keep each card's identity when the list
                    // changes, and Compose requires these keys to be unique within the list.
                    items(ui.list, key = { it.id }) { p -> PurchaseCard(p) }
                    // This extra trailing item leaves space below the last card.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/**
 * Draws one purchase as a card with three parts: a header with the id and date, the codes as
 * chips, and a footer with the quantity and the optional seller name and description.
 */
@Composable
private fun PurchaseCard(p: Purchase) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title take all remaining row width, which pushes the purchase
                // date to the far end of the row.
                Text(
                    "خرید #${fa(p.id)}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    faDateTime(p.purchasedAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(10.dp))

            // کدهای خرید به شکل چیپ
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each code becomes its own chip, and FlowRow wraps the chips onto new lines when
                // they overflow the card width.
                p.codes.forEach { c ->
                    val code = c.toInt()
                    Text(
                        faCode(code, p.codeDigits),
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The quantity comes from `p.quantity` and is not counted from `p.codes`.
                Text(
                    "${faNum(p.quantity)} کد",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The seller and description texts appear only when their fields are non-null, but
                // an empty string still adds an element to the row and its 14dp spacing.
                p.sellerName?.let {
                    Text(
                        "اپراتور: $it",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                p.description?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
