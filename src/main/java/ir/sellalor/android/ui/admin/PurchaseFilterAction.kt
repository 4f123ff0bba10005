/*
 * A callback that sets the view model's purchase filter to this purchase's organization id.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPurchase

internal class PurchaseFilterAction(
    private val viewModel: AdminBillingViewModel,
    private val purchase: CoinPurchase,
) : () -> Unit {
    override fun invoke() {
        viewModel.setPurchaseFilter(purchase.organizationId)
    }
}
