/*
 * A no-argument callback that calls dismissCoinReopen on the held view model and discards the
 * result.
 */
package ir.sellalor.android.ui.transactions

/**
 * Bound reference to dismissCoinReopen.
 */
internal class DismissCoinReopenRef(private val receiver: TransactionsViewModel) : () -> Unit {
    fun invokeAction() = receiver.dismissCoinReopen()
    override fun invoke() = invokeAction().let { }
}
