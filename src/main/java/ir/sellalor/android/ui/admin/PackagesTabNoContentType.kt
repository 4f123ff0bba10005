package ir.sellalor.android.ui.admin


/** Default content type for package items: none. */
internal object PackagesTabNoContentType : (Any) -> Any? {
    /**
     * Returns null for any item, so all items get the same value.
     */
    override fun invoke(item: Any): Any? = null
}
