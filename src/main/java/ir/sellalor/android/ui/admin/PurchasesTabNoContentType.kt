package ir.sellalor.android.ui.admin


/** Default content type for purchase items: none. */
internal object PurchasesTabNoContentType : (Any) -> Any? {
    /**
     * Returns null for any item, so all items get the same value.
     */
    override fun invoke(item: Any): Any? = null
}
