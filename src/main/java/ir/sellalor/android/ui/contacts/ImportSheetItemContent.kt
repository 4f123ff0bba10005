/*
 * Renders one contact row of the import sheet by index. It derives the row's displayed name,
 * existing flag and selection from shared state, and wires a toggle that edits the shared selected
 * set.
 */
package ir.sellalor.android.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.sellalor.android.core.contacts.DeviceContact
import ir.sellalor.android.core.util.fa

internal class ImportSheetItemContent(
    private val items: List<Any?>,
    private val existing: Set<String>,
    private val resolved: Map<String, String>,
    private val nameModeState: MutableState<ContactNameMode>,
    private val selectedState: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry reached here must be a DeviceContact, since any other type throws
        // ClassCastException.
        val c = items[index] as DeviceContact
        val already = c.mobile in existing
        // A resolved name wins; otherwise the base name for the current mode.
        val name = resolved[c.mobile] ?: baseName(c, nameModeState.value)
        // Keying remember on c keeps one toggle instance per contact across recompositions.
        PreviewRow(
            name = fa(name),
            mobile = c.mobile,
            alreadyExists = already,
            selected = c.mobile in selectedState.value,
            onToggle = remember(c) { ImportSheetToggleSelection(c, selectedState) },
        )
    }
}
