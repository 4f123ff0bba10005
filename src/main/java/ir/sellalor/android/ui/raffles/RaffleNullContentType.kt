package ir.sellalor.android.ui.raffles

/**
 * Returns null for every item, so all items share one content type.
 */
object RaffleNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
