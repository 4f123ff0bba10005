/*
 * A content-type function that returns null for every card item.
 */
package ir.sellalor.android.ui.transactions

internal object CardItemsDefaultContentType : (Any) -> Nothing? {
    override fun invoke(it: Any) = null
}
