package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.model.PrizeProfile
import ir.sellalor.android.data.model.RafflePrize

/**
 * Immutable render state for the prizes screen.
 */
data class PrizesUiState(
    val prizes: List<RafflePrize> = emptyList(),
    val profiles: List<PrizeProfile> = emptyList(),
    val loading: Boolean = true,
    /** Add-prize dialog open. */
    val addOpen: Boolean = false,
    val editPrize: RafflePrize? = null,
    val applyOpen: Boolean = false,
    /** Code typed per draw id. */
    val codeInputs: Map<Long, String> = emptyMap(),
    /** Draw id with its own apply in flight. */
    val drawingId: Long? = null,
    /** Draw ids with the phone reveal toggled on. */
    val showPhone: Set<Long> = emptySet(),
    /** User id whose prize-win log is open in the popup. */
    val statsUserId: Long? = null,
    /** Prize awaiting "change holder's name" confirmation. */
    val nameTarget: RafflePrize? = null,
    val clearTarget: RafflePrize? = null,
    val deleteTarget: RafflePrize? = null,
    // Lock+draw flow state.
    val drawLocked: Boolean = false,
    val snapshotReady: Boolean = false,
    val snapshotStale: Boolean = false,
    val offline: Boolean = false,
    /** Per-draw pending counts. */
    val pendingDraws: Map<Long, Int> = emptyMap(),
    /** Lock/refresh in flight. */
    val lockBusy: Boolean = false,
    val unlockConfirm: Boolean = false,
    val syncWarnings: List<String>? = null,
)
