/*
 * Adapts dismissCancel on the held view model into a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class DismissCancelRef(
    private val viewModel: PurchasesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCancel()
    }
}
