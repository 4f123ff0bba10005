/*
 * Renders one transaction at a given index of a lazy list for a single day summary. It runs the
 * same run-or-skip check on scope and index, then casts the item to OrgTransaction. On the archive
 * tab it shows an archive row whose restore handler is remembered per view model, transaction and
 * day summary. On any other tab it shows a full transaction card, wired to remembered setters for
 * the confirm-action and edit-amount states.
 */
package ir.sellalor.android.ui.transactions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd

import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.model.TxDaySummary

internal class TxItemsContent(
    private val items: List<Any>,
    private val viewModel: TransactionsViewModel,
    private val daySummary: TxDaySummary,
    private val isOwner: Boolean,
    private val colliding: Set<Long>,
    private val tabState: MutableState<String>,
    private val uiState: State<TransactionsUiState>,
    private val confirmActionState: MutableState<TxConfirm?>,
    private val editAmountTxState: MutableState<OrgTransaction?>,
) {
    @Suppress("UNCHECKED_CAST")
    @OptIn(InternalComposeApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        // Work out which of the scope and index arguments changed since the last composition.
        var dirty = changed
        // Scope bits are 4 when the composer sees a changed scope and 2 when it does not; index
        // bits are 32 or 16 in the same way.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(i)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 0x92, meaning scope and index
        // unchanged, 0x80 set and bit 1 clear; otherwise the row is rendered.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // All items must be OrgTransaction; any other type throws ClassCastException.
            val tx = items[i] as OrgTransaction
            composer.startReplaceGroup(1719363286)
            // Each branch opens its own replace group with a distinct key. Switching tabs
            // therefore replaces the other branch's remembered slots instead of reading them.
            if (tabState.value == "archive") {
                composer.startReplaceGroup(1440938237)
                // The view model is compared by instance, while tx and daySummary are compared by
                // equality. Using `or` keeps all three comparisons running on every pass.
                val keysChanged = composer.changedInstance(viewModel) or composer.changed(tx) or composer.changed(daySummary)
                var onRestore = composer.rememberedValue()
                if (keysChanged || onRestore === Composer.Empty) {
                    onRestore = RestoreTxAction(viewModel = viewModel, tx, daySummary)
                    composer.updateRememberedValue(onRestore)
                }
                ArchiveTxRow(
                    tx = tx,
                    onRestore = onRestore as () -> Unit
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1440942543)
                // These setters are remembered with no keys, so the ones built on the first pass
                // are reused afterwards. The two reads must stay in this order, because each one
                // takes the next remembered slot.
                var onConfirmAction = composer.rememberedValue()
                if (onConfirmAction === Composer.Empty) {
                    onConfirmAction = ConfirmActionSetter(confirmActionState)
                    composer.updateRememberedValue(onConfirmAction)
                }
                var onEditAmount = composer.rememberedValue()
                if (onEditAmount === Composer.Empty) {
                    onEditAmount = EditAmountTxSetter(editAmountTxState)
                    composer.updateRememberedValue(onEditAmount)
                }
                // Reading uiState.value here makes this item recompose when that state changes.
                // isColliding is true only when the transaction id is in the colliding set.
                TxCard(
                    tx = tx,
                    isOwner = isOwner,
                    uiState = uiState.value,
                    viewModel = viewModel,
                    isColliding = tx.id in colliding,
                    onConfirmAction = onConfirmAction as (TxConfirm) -> Unit,
                    onEditAmount = onEditAmount as (OrgTransaction) -> Unit,
                )
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
