package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Opens the factor of [req] when it has a purchase raffle. */
internal class OpenFactorFromRequest(
    private val req: TopUpRequest,
    private val onOpenFactor: (raffleId: Long, purchaseId: Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val rid = req.purchaseRaffleId
        // Does nothing without a raffle id. With one, purchaseId must be set, or this throws.
        if (rid != null) onOpenFactor(rid, req.purchaseId!!)
    }
}
