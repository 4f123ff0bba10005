package ir.sellalor.android.ui.raffles

// Maps a list index to the content type of the item at that position.
class OfflineItemsContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The list lookup throws first when the index falls outside items.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
