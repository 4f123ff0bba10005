package ir.sellalor.android.ui.transactions

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to toggleOrder; casting a receiver that is not a TransactionsViewModel throws.
 */
internal class ToggleOrderRef(obj: Any?) : FunctionReferenceImpl(0, obj, TransactionsViewModel::class.java, "toggleOrder", "toggleOrder()V", 0), () -> Unit {
    fun invokeAction() = (receiver as TransactionsViewModel).toggleOrder()
    override fun invoke() = invokeAction().let { }
}
