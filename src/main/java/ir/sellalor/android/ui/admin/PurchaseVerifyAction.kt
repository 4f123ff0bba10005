/*
 * A callback that asks the view model to verify this one purchase when invoked.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPurchase

internal class PurchaseVerifyAction(
    private val viewModel: AdminBillingViewModel,
    private val purchase: CoinPurchase,
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyPurchase(purchase)
    }
}
