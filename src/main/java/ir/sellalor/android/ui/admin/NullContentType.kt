/*
 * A function object that returns null for every item given.
 */
package ir.sellalor.android.ui.admin

private data object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
