/*
 * Adapts a per-item content type function into a lookup by index over items.
 */
package ir.sellalor.android.ui.org

internal class DestCardsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
