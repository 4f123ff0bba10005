package ir.sellalor.android.ui.contacts

import ir.sellalor.android.data.model.Contact

/** Maps a list index to the content type of the contact at that index. */
class ItemContentTypeFunction(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
