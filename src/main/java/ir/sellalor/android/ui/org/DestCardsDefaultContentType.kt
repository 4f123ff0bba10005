/*
 * Returns null as the content type for every item, whatever it is.
 */
package ir.sellalor.android.ui.org

internal object DestCardsDefaultContentType : (Any?) -> Any? {
    override fun invoke(i: Any?): Any? {
        return null
    }
}
