/*
 * Renders one wallet row of a lazy list. It fetches the wallet at the given index and marks it
 * busy when its id is in the UI state's busy set. It then hands WalletRow four callbacks, each
 * binding the view model to that wallet.
 */
package ir.sellalor.android.ui.autobuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.sellalor.android.data.model.BuyerWallet

class WalletsItemContent(
    private val items: List<BuyerWallet>,
    private val ui: AutoBuyUiState,
    private val isOwner: Boolean,
    private val vm: AutoBuyViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val w = items[index]
        val actionBusy = w.id in ui.busy
        // Keyed on vm and w, so each callback survives recomposition until the view model or
        // wallet changes.
        val onLedger = remember(vm, w) { WalletLedgerAction(vm,w) }
        val onChat = remember(vm, w) { WalletChatAction(vm,w) }
        val onAdjust = remember(vm, w) { WalletAdjustAction(vm,w) }
        val onSuspend = remember(vm, w) { WalletSuspendAction(vm,w) }
        WalletRow(
            wallet = w,
            busy = actionBusy,
            isOwner = isOwner,
            onLedger = onLedger,
            onChat = onChat,
            onAdjust = onAdjust,
            onSuspend = onSuspend
        )
    }
}
