package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Toggles the expanded state of [req]. */
internal class ToggleExpandRequest(
    private val vm: AutoBuyViewModel,
    private val req: TopUpRequest,
) : () -> Unit {
    /**
     * Only the id is passed, so the toggle depends on the id alone.
     */
    override fun invoke() = vm.toggleExpand(req.id)
}
