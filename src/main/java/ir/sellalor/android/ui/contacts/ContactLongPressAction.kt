package ir.sellalor.android.ui.contacts

import androidx.compose.runtime.State

import ir.sellalor.android.data.model.Contact

/** Enters selection mode with this contact selected, unless already selecting. */
class ContactLongPressAction(
    private val viewModel: ContactsViewModel,
    private val contact: Contact,
    private val uiState: State<ContactsUiState>,
) : () -> Unit {
    override fun invoke() {
        // The mode is read at press time, so a long press during selection does nothing.
        if (!uiState.value.selectionMode) viewModel.enterSelection(contact.id)
    }
}
