/*
 * A no-argument callback that calls toggleOrder on the held view model and discards the result.
 */
package ir.sellalor.android.ui.transactions

/**
 * Bound reference to toggleOrder.
 */
internal class ToggleOrderRef(private val receiver: TransactionsViewModel) : () -> Unit {
    fun invokeAction() = receiver.toggleOrder()
    override fun invoke() = invokeAction().let { }
}
