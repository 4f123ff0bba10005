package ir.sellalor.android.ui.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ir.sellalor.android.data.model.Contact

/** Toggles the contact's selection in selection mode, otherwise opens it for editing. */
class ContactTapAction(
    private val viewModel: ContactsViewModel,
    private val contact: Contact,
    private val uiState: State<ContactsUiState>,
    private val editing: MutableState<Contact?>,
) : () -> Unit {
    override fun invoke() {
        // The mode is read at tap time, so a remembered instance follows later mode changes.
        if (uiState.value.selectionMode) viewModel.toggleSelect(contact.id) else editing.value = contact
    }
}
