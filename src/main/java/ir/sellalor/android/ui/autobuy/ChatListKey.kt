package ir.sellalor.android.ui.autobuy

/** Maps a chat list index to the key of the row at that index. */
internal class ChatListKey(
    private val key: (ChatRow) -> Any,
    private val items: List<ChatRow>,
) : (Int) -> Any {
    /**
     * Throws on an index outside items. Compose requires the returned keys to be unique.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
