package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Opens the factor receipt of [req]. */
internal class OpenFactorReceipt(
    private val vm: AutoBuyViewModel,
    private val req: TopUpRequest,
) : () -> Unit {
    /**
     * Uses req as it was captured when this callback was built.
     */
    override fun invoke() = vm.openFactorReceipt(req)
}
