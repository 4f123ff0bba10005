package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Organization

/**
 * Maps a lazy-list index to the caller's content type for that organization; the index must lie
 * within items.
 */
private class ItemContentTypeAt(
    private val contentType: (Organization) -> Any?,
    private val items: List<Organization>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
