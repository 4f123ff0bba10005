/*
 * Wraps the view model so that dismissing the coin cancel becomes a plain callback.
 */
package ir.sellalor.android.ui.autobuy

/** Bound reference to [AutoBuyViewModel.dismissCoinCancel]. */
internal class DismissCoinCancelRef(private val viewModel: AutoBuyViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCoinCancel()
}
