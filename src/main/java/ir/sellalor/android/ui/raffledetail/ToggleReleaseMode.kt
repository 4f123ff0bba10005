/*
 * Wraps the view model's release-mode toggle as a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class ToggleReleaseMode(
    private val viewModel: RaffleDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleReleaseMode()
    }
}
