package ir.sellalor.android.ui.raffles

/**
 * Returns null for every item, so keys default to list position.
 */
object RaffleNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
