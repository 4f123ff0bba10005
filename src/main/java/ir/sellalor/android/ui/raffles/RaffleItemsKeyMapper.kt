package ir.sellalor.android.ui.raffles

// Maps a list index to the key of the item at that position.
class RaffleItemsKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index beyond items throws instead of returning a null key.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
