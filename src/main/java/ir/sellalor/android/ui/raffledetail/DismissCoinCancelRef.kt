/*
 * Adapts dismissCoinCancel on the held view model into a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class DismissCoinCancelRef(
    private val viewModel: PurchasesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCoinCancel()
    }
}
