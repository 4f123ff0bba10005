package ir.sellalor.android.ui.contacts

import ir.sellalor.android.data.model.Contact

/** Maps a list index to the key of the contact at that index. */
class ItemKeyFunction(
    private val key: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
