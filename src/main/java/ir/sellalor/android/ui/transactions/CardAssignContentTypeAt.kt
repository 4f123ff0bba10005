/*
 * Turns a list index into the content type computed for that item.
 */
package ir.sellalor.android.ui.transactions

class CardAssignContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
