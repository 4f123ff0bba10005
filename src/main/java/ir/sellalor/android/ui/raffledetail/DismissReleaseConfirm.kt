/*
 * Wraps the view model's release-confirm dismissal as a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class DismissReleaseConfirm(
    private val viewModel: RaffleDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissReleaseConfirm()
    }
}
