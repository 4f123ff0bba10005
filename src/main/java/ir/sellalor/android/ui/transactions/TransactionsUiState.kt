package ir.sellalor.android.ui.transactions

import ir.sellalor.android.core.sms.InboxSms
import ir.sellalor.android.data.model.OrgCard
import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.model.TxDaySummary
import ir.sellalor.android.data.model.TxKind
import ir.sellalor.android.data.model.TxSettings
import ir.sellalor.android.data.model.TxStatus

/**
 * Immutable screen state. Being a data class, changes are made with copy(), and two states are
 * equal only when every field matches. The defaults describe the first frame: loading is true,
 * nothing is selected or open, and every list, map and set is empty, so the screen shows a loader
 * rather than an empty list until data arrives.
 */
data class TransactionsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val kind: TxKind = TxKind.Sale,
    val cardFilter: Long? = null,
    val cards: List<OrgCard> = emptyList(),
    val cardAssignTx: OrgTransaction? = null,
    val botTotal: Int = 0,
    /** Pending rows grouped by day. */
    val days: Map<String, List<TxDaySummary>> = emptyMap(),
    /** Buckets per day: date → (bucket label → transactions) */
    val dayItems: Map<String, Map<String, List<OrgTransaction>>> = emptyMap(),
    val openDays: Set<String> = emptySet(),
    val dayLoading: Set<String> = emptySet(),
    /** true = oldest first (default). */
    val orderAsc: Boolean = true,
    val counts: Map<TxStatus, Int> = emptyMap(),
    val settings: TxSettings? = null,
    val listening: Boolean = false,
    val settingsOpen: Boolean = false,
    val assignTx: OrgTransaction? = null,
    val assignRaffles: List<Raffle> = emptyList(),
    val assignLoading: Boolean = false,
    val receipt: SellResult? = null,
    val receiptLoading: Boolean = false,
    val importing: Boolean = false,
    val expanded: Set<Long> = emptySet(),
    val busy: Set<Long> = emptySet(),
    val pendingCoinReopen: Long? = null,
    val pendingCoinReopenMsg: String? = null,
    /** true while a manual inbox scan runs on-screen. */
    val scanning: Boolean = false,
    /**
     * Scan results awaiting the user's accept/reject confirmation.
     * Null = no pending scan result; non-empty list = show the confirmation sheet.
     */
    val scanResults: List<InboxSms>? = null,
    /** True while a backfill run is in progress. */
    val backfilling: Boolean = false,
    /** Backfill progress. Null when not running. */
    val backfillProgress: Pair<Int, Int>? = null,
)
