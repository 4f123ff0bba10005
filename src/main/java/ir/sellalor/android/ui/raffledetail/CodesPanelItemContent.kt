package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ir.sellalor.android.data.model.RaffleCode

class CodesPanelItemContent(
    private val items: List<RaffleCode>,
    private val codeDigits: Int,
    private val state: RaffleDetailUiState,
    private val model: RaffleDetailViewModel,
    private val isOwner: Boolean,
    private val currentUserId: Long,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid index, so the list's item count must equal items.size.
        val c = items[index]
        // True for the raffle owner and for the seller of this code
        val own =
            isOwner || (c.sellerUserId != null && c.sellerUserId == currentUserId)
        CodeRow(c, codeDigits, state, model, own)
        // A divider follows every row, including the last one.
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
