/*
 * Wraps the view model so that dismissing the cancel factor becomes a plain callback.
 */
package ir.sellalor.android.ui.autobuy

/** Bound reference to [AutoBuyViewModel.dismissCancelFactor]. */
internal class DismissCancelFactorRef(private val viewModel: AutoBuyViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissCancelFactor()
}
