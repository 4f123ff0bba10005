package ir.sellalor.android.ui.transactions

/**
 * Gives null for every item, so all items share the same value.
 */
internal object TxItemsDefaultContentType : (Any) -> Nothing? {
    override fun invoke(it: Any) = null
}
