package ir.sellalor.android.ui.transactions

// Default content type for list items: none.
object CardAssignDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
