package ir.sellalor.android.ui.autobuy

/** Maps a chat list index to the content type of the row at that index. */
internal class ChatListContentType(
    private val contentType: (ChatRow) -> Any?,
    private val items: List<ChatRow>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, the list captured at construction.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
