/*
 * Turns an item-based key function into an index-based one.
 */
package ir.sellalor.android.ui.contacts

internal class ImportSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
