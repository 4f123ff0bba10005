package ir.sellalor.android.ui.raffles

// Maps a list index to the content type of the item at that position.
class RaffleItemsContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The item is looked up first, so bad indexes throw before contentType runs.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
