package ir.sellalor.android.ui.autobuy

/** Default `contentType` of the chat list `items()`: no content type. */
internal object ChatListNoContentType : (ChatRow) -> Any? {
    /**
     * Returns null for every row, so all rows share one content type.
     */
    override fun invoke(row: ChatRow): Any? = null
}
