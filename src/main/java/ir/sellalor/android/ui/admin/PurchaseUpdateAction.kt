package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPurchase
import kotlin.jvm.functions.Function0

private class PurchaseUpdateAction(
    private val viewModel: AdminBillingViewModel,
    private val purchase: CoinPurchase,
) : Function0<Unit> {
    override fun invoke() {
        // Replaces only selectedPurchase, and copy keeps every other field.
        viewModel.update { it.copy(selectedPurchase = purchase) }
    }
}
