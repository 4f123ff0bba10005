package ir.sellalor.android.ui.autobuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.sellalor.android.data.model.TopUpRequest

class RequestsItemContent(
    private val items: List<*>,
    private val ui: AutoBuyUiState,
    private val isOwner: Boolean,
    private val vm: AutoBuyViewModel,
    private val onOpenFactor: (raffleId: Long, purchaseId: Long) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if the element at index is not a TopUpRequest, since items is
        // untyped.
        val req = items[index] as TopUpRequest
        val actionBusy = req.id in ui.busy
        val expanded = req.id in ui.expanded
        // Each callback keeps one instance across recompositions until vm or req changes, so
        // RequestCard gets equal arguments.
        val onPrimary = remember(vm, req) { SetResolveTarget(vm, req) }
        val onSecondary = remember(vm, req) { SetResolveTarget(vm, req) }
        val onAdjust = remember(vm, req) { OpenMatchRequest(vm, req) }
        val onToggle = remember(vm, req) { ToggleExpandRequest(vm, req) }
        // Keyed on onOpenFactor as well, because this action calls it.
        val onOpen = remember(req, onOpenFactor) { OpenFactorFromRequest(req, onOpenFactor) }
        val onCancel = remember(vm, req) { StartCancelFactor(vm, req) }
        val onRetry = remember(vm, req) { RestoreRequest(vm, req) }
        val onReceipt = remember(vm, req) { OpenFactorReceipt(vm, req) }
        RequestCard(
            req = req,
            busy = actionBusy,
            expanded = expanded,
            isOwner = isOwner,
            onPrimary = onPrimary,
            onSecondary = onSecondary,
            onAdjust = onAdjust,
            onToggle = onToggle,
            onOpenFactor = onOpen,
            onCancel = onCancel,
            onRetry = onRetry,
            onReceipt = onReceipt
        )
    }
}
