/*
 * Adapts an item-based content-type function to an index-based lookup.
 */
package ir.sellalor.android.ui.contacts

internal class ImportSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
