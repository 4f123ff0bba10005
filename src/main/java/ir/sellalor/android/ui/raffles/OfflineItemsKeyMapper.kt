package ir.sellalor.android.ui.raffles

// Maps a list index to the key of the item at that position.
class OfflineItemsKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; callers must pass valid list positions.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
