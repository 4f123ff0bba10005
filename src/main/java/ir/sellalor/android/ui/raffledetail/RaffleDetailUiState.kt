/*
 * Holds, as one immutable value, everything the raffle detail view draws: the raffle, the active
 * tab, one page of codes with its filter and loading flags, and which dialogs or sheets are open.
 * As a data class it gets copy() for changing single fields while keeping the rest.
 */
package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.RaffleCode
import ir.sellalor.android.data.model.SellResult

/**
 * The defaults describe a fresh state: no raffle yet, the Codes tab, page 1, codes loading.
 * totalPages rounds codesTotal up to pages of 100, so 250 codes give (250+99)/100 = 3 pages and 0
 * codes give 1.
 */
data class RaffleDetailUiState(
    val raffle: Raffle? = null,
    val openedFromOfflineSnapshot: Boolean = false,
    val tab: DetailTab = DetailTab.Codes,
    val codes: List<RaffleCode> = emptyList(),
    val codesTotal: Int = 0,
    val codePage: Int = 1,
    val codeFilter: CodeFilter = CodeFilter.All,
    val codesLoading: Boolean = true,
    val codesRefreshing: Boolean = false,
    val releaseMode: Boolean = false,
    val showFullPhone: Boolean = false,
    val revealedPhones: Set<Long> = emptySet(),
    val sellOpen: Boolean = false,
    val releaseConfirm: RaffleCode? = null,
    val reservationCancel: RaffleCode? = null,
    val pendingCoinRelease: Long? = null,
    val pendingCoinReleaseMsg: String? = null,
    val sellInitialQty: Int = 0,
    val receipt: SellResult? = null,
    val printOpen: Boolean = false,
    val statusDialogOpen: Boolean = false,
    val snapshotReady: Boolean = false,
    val snapshotStale: Boolean = false,
    val lockBusy: Boolean = false,
) {
    /** Number of 100-code pages, never less than 1. */
    val totalPages: Int get() = maxOf(1, (codesTotal + 99) / 100)
}
