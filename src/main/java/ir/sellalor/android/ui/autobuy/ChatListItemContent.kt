/*
 * Renders one lazy-list row by index: a day chip, or a message bubble whose revealed flag and
 * toggle callback both use the message id.
 */
package ir.sellalor.android.ui.autobuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Item content of the chat list: a day chip or a message bubble per row. */
internal class ChatListItemContent(
    private val items: List<ChatRow>,
    private val revealed: Set<Long>,
    private val onToggleReveal: (Long) -> Unit,
) {
    /**
     * Reads the list captured at construction, so the index must lie within that list.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = items[index]
        when (row) {
            is ChatRow.Day -> DayChip(row.date)
            is ChatRow.Msg -> ChatBubble(
                row.m,
                row.m.id in revealed,
                { onToggleReveal(row.m.id) },
            )
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = scope.content(index)
}
