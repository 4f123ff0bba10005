/*
 * Draws the string at an index as a chip whose selection mirrors membership in the shared learn
 * set.
 */
package ir.sellalor.android.ui.transactions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.ltr

class CardAssignItem(private val items: List<String>, private val learn: MutableState<Set<String>>) {
    @Composable
    fun LazyItemScope.Content(idx: Int) {
        val u = items[idx]
        CardChip(u.fa().ltr(), u in learn.value, {
            // Assigns a new set instead of editing the old one, so the state change is observed.
            learn.value = if (u in learn.value) learn.value - u else learn.value + u
        })
    }
}
