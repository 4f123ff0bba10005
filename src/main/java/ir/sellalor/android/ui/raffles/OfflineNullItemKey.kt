package ir.sellalor.android.ui.raffles

/**
 * A null key makes the lazy list fall back to position-based keys.
 */
object OfflineNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
