package ir.sellalor.android.ui.transactions

/**
 * Bound reference to toggleOrder; casting a receiver that is not a TransactionsViewModel throws.
 */
internal class ToggleOrderRef(private val receiver: Any?) : () -> Unit {
    fun invokeAction() = (receiver as TransactionsViewModel).toggleOrder()
    override fun invoke() = invokeAction().let { }
}
