/*
 * Callable that forwards each invocation to the view model's confirmCoinReopen.
 */
package ir.sellalor.android.ui.transactions

internal class ConfirmCoinReopenAction(private val receiver: TransactionsViewModel) : () -> Unit {
    override fun invoke() { receiver.confirmCoinReopen() }
}
