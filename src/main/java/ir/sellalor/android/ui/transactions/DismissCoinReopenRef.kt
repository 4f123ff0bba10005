package ir.sellalor.android.ui.transactions

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to dismissCoinReopen; the receiver must be a TransactionsViewModel or the cast
 * throws.
 */
internal class DismissCoinReopenRef(obj: Any?) : FunctionReferenceImpl(0, obj, TransactionsViewModel::class.java, "dismissCoinReopen", "dismissCoinReopen()V", 0), () -> Unit {
    fun invokeAction() = (receiver as TransactionsViewModel).dismissCoinReopen()
    override fun invoke() = invokeAction().let { }
}
