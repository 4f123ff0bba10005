package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPurchase

internal class PurchaseCreditAction(
    private val viewModel: AdminBillingViewModel,
    private val purchase: CoinPurchase,
) : () -> Unit {
    override fun invoke() {
        // Replaces only forceTarget, and copy keeps every other field.
        viewModel.update { copy(forceTarget = purchase) }
    }
}
