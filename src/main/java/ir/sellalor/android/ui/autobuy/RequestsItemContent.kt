/*
 * Renders one row of a lazy list of top-up requests. Given an index, it looks up the request and
 * reads its busy and expanded flags from the UI state by request id. It then hands the request to
 * RequestCard with callbacks bound to the view model and that request.
 */
package ir.sellalor.android.ui.autobuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.sellalor.android.data.model.TopUpRequest

class RequestsItemContent(
    private val items: List<TopUpRequest>,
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
        // Throws IndexOutOfBoundsException when index is outside items, so the list's item count
        // must come from this same list.
        val req = items[index]
        val actionBusy = req.id in ui.busy
        val expanded = req.id in ui.expanded
        // Each callback is remembered with the view model and request as keys, so recomposing with
        // an equal pair reuses the same callback object.
        val onPrimary = remember(vm, req) { SetResolveTarget(vm, req) }
        val onSecondary = remember(vm, req) { SetResolveTarget(vm, req) }
        val onMatch = remember(vm, req) { OpenMatchRequest(vm, req) }
        val onToggle = remember(vm, req) { ToggleExpandRequest(vm, req) }
        // Keyed on onOpenFactor instead of vm, so a new caller-supplied handler rebuilds this
        // callback.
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
            onMatch = onMatch,
            onToggle = onToggle,
            onOpenFactor = onOpen,
            onCancel = onCancel,
            onRetry = onRetry,
            onReceipt = onReceipt
        )
    }
}
