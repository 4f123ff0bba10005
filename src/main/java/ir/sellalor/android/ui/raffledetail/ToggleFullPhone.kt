/*
 * Wraps the view model's full-phone toggle as a no-argument callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class ToggleFullPhone(
    private val viewModel: RaffleDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFullPhone()
    }
}
