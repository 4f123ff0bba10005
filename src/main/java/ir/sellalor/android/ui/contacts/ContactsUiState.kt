/*
 * Immutable contacts-screen state: loading starts true, other flags false; selected holds contact
 * ids that rows check by membership.
 */
package ir.sellalor.android.ui.contacts

import ir.sellalor.android.data.model.Contact

data class ContactsUiState(
    val contacts: List<Contact> = emptyList(),
    val loading: Boolean = true,
    val search: String = "",
    val selectionMode: Boolean = false,
    val selected: Set<Long> = emptySet(),
    val deleting: Boolean = false,
    val importing: Boolean = false,
    val syncing: Boolean = false,
)
