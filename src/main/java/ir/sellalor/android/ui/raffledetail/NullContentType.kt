/*
 * Content-type function that ignores its argument and always returns null.
 */
package ir.sellalor.android.ui.raffledetail

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
