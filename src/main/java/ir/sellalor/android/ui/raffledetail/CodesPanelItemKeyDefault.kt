package ir.sellalor.android.ui.raffledetail

/**
 * Yields null for any argument, so no key is supplied for any item.
 */
object CodesPanelItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
