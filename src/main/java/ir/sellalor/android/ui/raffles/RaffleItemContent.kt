/*
 * Renders one raffle list row as a RaffleCard and wires up its actions. Open, edit, archive, soft
 * delete and restore go to action objects built from the open callback, the editing state or the
 * view model. Delete, lock and unlock only store the raffle in their confirmation states. Each
 * handler is remembered per raffle, so recomposition reuses it.
 */
package ir.sellalor.android.ui.raffles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ir.sellalor.android.data.model.Raffle

class RaffleItemContent(
    private val items: List<Raffle>,
    private val viewModel: RafflesViewModel,
    private val currentUserId: Long,
    private val onOpenRaffle: (Raffle) -> Unit,
    private val saved: State<List<Raffle>>,
    private val editing: MutableState<Raffle?>,
    private val confirmDelete: MutableState<Raffle?>,
    private val confirmLock: MutableState<Raffle?>,
    private val confirmUnlock: MutableState<Raffle?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws, so the index must come from this same list.
        val raffle = items[index]
        // isSaved matches on id rather than equality, so a saved copy with different fields still
        // counts as saved.
        RaffleCard(
            raffle = raffle,
            isOwner = viewModel.isOwner(),
            currentUserId = currentUserId,
            isSaved = saved.value.any { it.id == raffle.id },
            onOpen = remember(onOpenRaffle, raffle) { OpenRaffleAction(onOpenRaffle, raffle) },
            onEdit = remember(raffle) { EditRaffleAction(raffle, editing) },
            onArchive = remember(viewModel, raffle) { ArchiveRaffleAction(viewModel, raffle) },
            onSoftDelete = remember(viewModel, raffle) { SoftDeleteRaffleAction(viewModel, raffle) },
            onRestore = remember(viewModel, raffle) { RestoreRaffleAction(viewModel, raffle) },
            onDelete = remember(raffle) { ConfirmDeleteRequest(raffle, confirmDelete) },
            onLock = remember(raffle) { ConfirmLockRequest(raffle, confirmLock) },
            onUnlock = remember(raffle) { ConfirmUnlockRequest(raffle, confirmUnlock) }
        )
    }
}
