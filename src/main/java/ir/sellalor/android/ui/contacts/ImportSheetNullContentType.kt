/*
 * Assigns null as the content type to every item, whatever it is.
 */
package ir.sellalor.android.ui.contacts

internal object ImportSheetNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
