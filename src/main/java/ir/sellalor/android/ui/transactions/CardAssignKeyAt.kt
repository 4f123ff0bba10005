/*
 * Turns a list index into the key computed for that item.
 */
package ir.sellalor.android.ui.transactions

class CardAssignKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
