package ir.sellalor.android.ui.raffles

/**
 * A null content type puts every offline item in one reuse pool.
 */
object OfflineNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
