/*
 * Renders one contacts-list row by index: takes the contact, reads selection flags from the
 * current ui state, and remembers three click actions so they survive recomposition until their
 * keys change.
 */
package ir.sellalor.android.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ir.sellalor.android.data.model.Contact

/**
 * Item content of the contacts list: resolves one row's state,
 * including the remembered tap/long-press/confirm actions, and renders [ContactRow].
 */
class ContactItemContent(
    private val items: List<Contact>,
    private val uiState: State<ContactsUiState>,
    private val viewModel: ContactsViewModel,
    private val editing: MutableState<Contact?>,
    private val confirmOne: MutableState<Contact?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must size itself from the same items.
        val c = items[index]
        val selectionMode = uiState.value.selectionMode
        val selected = c.id in uiState.value.selected
        // Keyed on the State holder, not its value, so the action reads selection mode at tap
        // time.
        val onTap = remember(uiState, viewModel, c) {
            ContactTapAction(viewModel, c, uiState, editing)
        }
        val onLongPress = remember(uiState, viewModel, c) {
            ContactLongPressAction(viewModel, c, uiState)
        }
        val onConfirm = remember(c) {
            ContactConfirmAction(c, confirmOne)
        }
        ContactRow(c, selectionMode, selected, onTap, onLongPress, onConfirm)
    }
}
