package ir.sellalor.android.ui.admin


/** Default content type for package items: none. */
internal object PackagesTabNoKey : Function1<Any, Void?> {
    /**
     * Returns null for any item, so all items get the same value.
     */
    override fun invoke(item: Any): Void? = null
}
