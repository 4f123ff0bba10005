package ir.sellalor.android.ui.contacts

/** Default content type for list items: always `null`. */
object ContactNullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(value: Any?): Any? = null
}
