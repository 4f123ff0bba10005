/*
 * Draws the OrgCard at an index as a chip; tapping selects that card, one at a time.
 */
package ir.sellalor.android.ui.transactions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.OrgCard

class ImportSmsItem(private val items: List<OrgCard>, private val cardChosen: MutableState<Boolean>, private val cardSel: MutableState<Long?>) {
    @Composable
    fun LazyItemScope.Content(idx: Int) {
        val c = items[idx]
        // Highlighted only when a choice exists and the stored id matches this card.
        CardChip(c.title, cardChosen.value && cardSel.value == c.id,
            { cardSel.value = c.id; cardChosen.value = true })
    }
}
