/*
 * Forwards a chosen DetailTab to the view model as a callback.
 */
package ir.sellalor.android.ui.raffledetail

internal class SetTab(
    private val viewModel: RaffleDetailViewModel,
) : (DetailTab) -> Unit {
    override fun invoke(tab: DetailTab) {
        viewModel.setTab(tab)
    }
}
