package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Starts cancelling the factor of [req]. */
internal class StartCancelFactor(
    private val vm: AutoBuyViewModel,
    private val req: TopUpRequest,
) : () -> Unit {
    /**
     * Acts on req as captured at construction, not on a fresher copy.
     */
    override fun invoke() = vm.startCancelFactor(req)
}
