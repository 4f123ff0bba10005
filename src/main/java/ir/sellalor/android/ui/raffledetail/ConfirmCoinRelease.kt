/*
 * Wraps the view model's coin-release confirmation as a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class ConfirmCoinRelease(
    private val viewModel: RaffleDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmCoinRelease()
    }
}
