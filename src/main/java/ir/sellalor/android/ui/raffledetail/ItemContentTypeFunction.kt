/*
 * Turns a per-item content-type lambda into an index lookup; indices outside the list throw.
 */
package ir.sellalor.android.ui.raffledetail

internal class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
