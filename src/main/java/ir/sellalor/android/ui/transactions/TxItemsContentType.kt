package ir.sellalor.android.ui.transactions

/**
 * Turns a list position into the item's content type; the index must lie within items.
 */
internal class TxItemsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
