/*
 * Draws one card filter pill for the item at a given index of a lazy list. It first combines the
 * change state of the scope and index into a dirty mask to decide whether to run or skip. When it
 * runs, it casts the item to OrgCard and remembers a click handler that switches the card filter.
 * It then draws the pill, marked active when the current card filter equals the card's id.
 */
package ir.sellalor.android.ui.transactions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd

import ir.sellalor.android.data.model.OrgCard

internal class CardItemsContent(
    private val items: List<Any>,
    private val viewModel: TransactionsViewModel,
    private val uiState: State<TransactionsUiState>,
) {
    @Suppress("UNCHECKED_CAST")
    @OptIn(InternalComposeApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        // Work out which of the scope and index arguments changed since the last composition.
        var dirty = changed
        // If the caller passed no change bits for the scope, the composer is asked instead: 4
        // means the scope changed and 2 means it is unchanged; the index gets 32 or 16 in the same
        // way.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(i)) 32 else 16)
        }
        // The body is skipped only when the bits masked by 0x93 equal 0x92, which means scope
        // unchanged (2), index unchanged (16), 0x80 set and bit 1 clear. For example, changed = 0
        // with nothing new gives 18, so the body still runs.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Every item in the list must be an OrgCard; any other type throws ClassCastException
            // here.
            val c = items[i] as OrgCard
            composer.startReplaceGroup(1621487476)
            // Using `or` evaluates both checks on every pass, so each key is always compared. The
            // handler is rebuilt only when the view model or card instance changed, or when
            // nothing is remembered yet.
            val keysChanged = composer.changedInstance(viewModel) or composer.changedInstance(c)
            var onClick = composer.rememberedValue()
            if (keysChanged || onClick === Composer.Empty) {
                onClick = SwitchCardFilterAction(viewModel = viewModel, card = c)
                composer.updateRememberedValue(onClick)
            }
            // The accent index is the card id modulo the palette size, so id 12 with five accents
            // picks index 2. The pill is not active when no card filter is set.
            CardFilterPill(
                title = c.title,
                active = uiState.value.cardFilter?.let { it == c.id } == true,
                icon = Icons.Default.CreditCard,
                accent = CARD_ACCENTS[(c.id % CARD_ACCENTS.size).toInt()],
                onClick = onClick as () -> Unit
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the composer keeps what this item drew on the previous pass.
            composer.skipToGroupEnd()
        }
    }
}
