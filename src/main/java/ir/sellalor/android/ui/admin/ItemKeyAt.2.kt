package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Organization

/**
 * Maps a lazy-list index to the caller's key for that organization; the index must lie within
 * items.
 */
private class ItemKeyAt(
    private val key: (Organization) -> Any,
    private val items: List<Organization>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
