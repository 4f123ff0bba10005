package ir.sellalor.android.ui.admin

/** Default content type of a list item: none. */
object DefaultItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
