/*
 * Adapts closeEdit on the held view model into a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class CloseEditRef(
    private val viewModel: PurchasesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeEdit()
    }
}
