/*
 * Flips one contact's mobile in or out of the shared selected set.
 */
package ir.sellalor.android.ui.contacts

import androidx.compose.runtime.MutableState
import ir.sellalor.android.core.contacts.DeviceContact

internal class ImportSheetToggleSelection(
    private val contact: DeviceContact,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val mobile = contact.mobile
        // Assigning a new set instead of mutating one lets the state record the change, and two
        // toggles restore the original set.
        if (mobile in selectedState.value) {
            selectedState.value = selectedState.value - mobile
        } else {
            selectedState.value = selectedState.value + mobile
        }
    }
}
