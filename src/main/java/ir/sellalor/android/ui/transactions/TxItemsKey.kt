package ir.sellalor.android.ui.transactions

/**
 * Turns a list position into the caller's key; the index must lie within items.
 */
internal class TxItemsKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
