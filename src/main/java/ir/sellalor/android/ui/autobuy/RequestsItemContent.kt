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
    private val onOpenFactor: (TopUpRequest, Int) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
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
        val onPrimary = remember(vm, req) { RequestPrimaryAction(vm, req) }
        val onSecondary = remember(vm, req) { RequestSecondaryAction(vm, req) }
        val onAdjust = remember(vm, req) { RequestAdjustAction(vm, req) }
        val onToggle = remember(vm, req) { RequestToggleAction(vm, req) }
        // Keyed on onOpenFactor as well, because this action calls it.
        val onOpen = remember(req, onOpenFactor) { RequestOpenFactorAction(req, onOpenFactor) }
        val onCancel = remember(vm, req) { RequestCancelAction(vm, req) }
        val onRetry = remember(vm, req) { RequestRetryAction(vm, req) }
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
            onRetry = onRetry
        )
    }
}
