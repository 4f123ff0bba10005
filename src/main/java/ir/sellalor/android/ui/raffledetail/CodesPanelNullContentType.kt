package ir.sellalor.android.ui.raffledetail

/**
 * Yields null for any argument, so every code row shares one content type.
 */
object CodesPanelNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
