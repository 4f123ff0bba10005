/*
 * Turns a per-item key function into a lookup by index over items.
 */
package ir.sellalor.android.ui.org

internal class DestCardsItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
