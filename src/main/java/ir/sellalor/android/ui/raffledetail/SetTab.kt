package ir.sellalor.android.ui.raffledetail

internal class SetTab(
    private val viewModel: RaffleDetailViewModel,
) : (DetailTab) -> Unit {
    /**
     * Passes the chosen tab unchanged to the view model.
     */
    override fun invoke(p1: DetailTab) {
        viewModel.setTab(p1)
    }
}
