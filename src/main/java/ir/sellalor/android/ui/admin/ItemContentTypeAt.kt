/*
 * Maps a list position to the content type of the item there.
 */
package ir.sellalor.android.ui.admin

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
