package ir.sellalor.android.ui.transactions

/**
 * Bound reference to dismissCoinReopen; the receiver must be a TransactionsViewModel or the cast
 * throws.
 */
internal class DismissCoinReopenRef(private val receiver: Any?) : () -> Unit {
    fun invokeAction() = (receiver as TransactionsViewModel).dismissCoinReopen()
    override fun invoke() = invokeAction().let { }
}
