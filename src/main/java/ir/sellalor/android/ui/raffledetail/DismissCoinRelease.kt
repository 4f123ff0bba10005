/*
 * Wraps the view model's coin-release dismissal as a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class DismissCoinRelease(
    private val viewModel: RaffleDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCoinRelease()
    }
}
