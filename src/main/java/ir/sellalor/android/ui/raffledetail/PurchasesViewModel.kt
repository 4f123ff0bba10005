/*
 * Holds the purchases screen state for one raffle in a single StateFlow and changes it through
 * copy-based updates. Every list load goes through fetch, which queries the server with the
 * current search text and mode. It falls back to a locally stored draw snapshot when offline mode
 * is set or the server returns an empty list. Search input is debounced, and an answer is dropped
 * if the search text or mode changed while it was being fetched. The edit and cancel flows keep
 * the selected purchase in the state, call the API, and reload the list on success.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.model.DrawSnapshot
import ir.sellalor.android.data.model.Purchase
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.org.WalletStore
import ir.sellalor.android.data.prize.DrawSnapshotStore
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.Toasts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads / refreshes the purchases list and drives the edit-contact + cancel
 * sheets.
 */
class PurchasesViewModel(
    val raffleId: Long,
    private val api: RaffleApi,
    private val offlineSnapshot: Boolean = false,
    initialSearch: String = "",
    initialSearchBy: String? = null,
) : ViewModel() {

    /**
     * The starting search mode is kept only if it is one of the four known modes; any other value,
     * or null, becomes "code".
     */
    private val _ui = MutableStateFlow(
        PurchasesUiState(
            search = initialSearch,
            searchBy = initialSearchBy?.takeIf { it in setOf("code", "mobile", "name", "id") } ?: "code",
        ),
    )
    val ui: StateFlow<PurchasesUiState> = _ui.asStateFlow()

    /**
     * Pending debounced refresh; setSearch and setSearchBy cancel it so that a delayed refresh for
     * an older text does not run.
     */
    private var searchJob: Job? = null

    init { load() }

    /** Locally stored draw snapshot, or null if it is missing or cannot be parsed. */
    private suspend fun localSnapshot(): DrawSnapshot? = withContext(Dispatchers.IO) {
        // Returns null both when nothing is stored and when parsing throws.
        DrawSnapshotStore.load(raffleId)?.let { runCatching { DrawSnapshot.fromJson(it) }.getOrNull() }
    }

    /**
     * Queries the server with the current filter state; falls back to the local
     * snapshot when offline or when the server returns nothing.
     */
    private suspend fun fetch(): List<Purchase> {
        // A blank or whitespace-only search becomes null, so neither the API nor the snapshot
        // filter applies a text filter.
        val s = _ui.value.search.takeIf { it.isNotBlank() }
        val by = _ui.value.searchBy
        if (!offlineSnapshot) {
            val live = api.purchases(raffleId, s, by)
            // An empty live list counts as no answer, so a search with no server match can still
            // show matches from the snapshot.
            if (live.isNotEmpty()) return live
        }
        return localSnapshot()?.filterPurchases(s, by) ?: emptyList()
    }

    fun load() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            // The state is read after loading is set, so the later comparison checks the search
            // used for this fetch. Both branches clear loading so the spinner cannot stay on.
            val s = _ui.value
            val list = fetch()
            // As in refresh: a list for a search changed meanwhile is dropped.
            _ui.update { if (it.leftSearchOf(s)) it.copy(loading = false) else it.copy(list = list, loading = false) }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Unlike load, refresh leaves the loading flag untouched.
            val s = _ui.value
            val list = fetch()
            // An answer for a search text or mode changed meanwhile is dropped; its own refresh follows.
            _ui.update { if (it.leftSearchOf(s)) it else it.copy(list = list) }
        }
    }

    /** Debounced search: refreshes 350 ms after the last change. */
    fun setSearch(q: String) {
        _ui.update { it.copy(search = q) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // For example, typing "ab" and then "abc" within 350 ms cancels the first job, so only
            // one refresh runs, for "abc".
            delay(350)
            refresh()
        }
    }

    fun setSearchBy(mode: String) {
        if (mode == _ui.value.searchBy) return
        _ui.update { it.copy(searchBy = mode) }
        // The pending debounce is cancelled because this refresh already reads the current text.
        searchJob?.cancel()
        refresh()
    }

    fun startEdit(p: Purchase) {
        _ui.update {
            // A leading +98 becomes 0, so "+989121234567" turns into "09121234567" and passes the
            // check in saveEdit.
            it.copy(
                editing = p,
                editMobile = p.buyerMobile?.replace(Regex("^\\+98"), "0") ?: "",
                editName = p.buyerName ?: "",
                editDisplayName = p.buyerDisplayName ?: "",
                editDesc = p.description ?: "",
                editError = null,
            )
        }
    }

    fun setEditMobile(v: String) { _ui.update { it.copy(editMobile = v) } }
    fun setEditName(v: String) { _ui.update { it.copy(editName = v) } }
    fun setEditDisplayName(v: String) { _ui.update { it.copy(editDisplayName = v) } }
    fun setEditDesc(v: String) { _ui.update { it.copy(editDesc = v) } }
    fun closeEdit() { _ui.update { it.copy(editing = null) } }

    fun saveEdit() {
        val s = _ui.value
        val target = s.editing ?: return
        // An empty mobile is allowed and sent as null. Otherwise it must be exactly 11 digits:
        // "09" followed by nine more.
        if (s.editMobile.isNotEmpty() && !s.editMobile.matches(Regex("^09\\d{9}$"))) {
            _ui.update { it.copy(editError = "شماره موبایل باید ۱۱ رقم و با ۰۹ شروع شود") }
            return
        }
        viewModelScope.launch {
            // Text fields are trimmed and blanks sent as null. The mobile is not trimmed, but it
            // has already been validated.
            val result = api.updatePurchase(
                target.id,
                s.editName.trim().takeIf { it.isNotEmpty() },
                s.editMobile.takeIf { it.isNotEmpty() },
                s.editDisplayName.trim().takeIf { it.isNotEmpty() },
                s.editDesc.trim().takeIf { it.isNotEmpty() },
            )
            if (result.isSuccess) {
                Toasts.success("مخاطب به‌روز شد")
                _ui.update { it.copy(editing = null) }
                // A full load runs so that the list shows the updated contact.
                load()
            } else {
                _ui.update { it.copy(editError = result.message) }
            }
        }
    }

    fun setReceipt(r: SellResult?) { _ui.update { it.copy(receipt = r) } }

    /** Opens the cancel confirmation dialog for [p]. */
    fun startCancel(p: Purchase) {
        _ui.update { it.copy(cancelling = p) }
    }

    fun dismissCancel() {
        _ui.update { it.copy(cancelling = null) }
    }

    fun dismissCoinCancel() {
        _ui.update { it.copy(pendingCoinCancel = null, pendingCoinCancelMsg = null) }
    }

    /**
     * Cancels the cancelling (or pending-coin-charge) purchase. A 413 without
     * [confirmCoin] asks for the coin confirmation; any other failure is a toast.
     */
    fun cancelPurchase(confirmCoin: Boolean = false) {
        // cancelling takes precedence over pendingCoinCancel. When neither is set, the call does
        // nothing.
        val target = _ui.value.cancelling ?: _ui.value.pendingCoinCancel ?: return
        viewModelScope.launch {
            val result = api.cancelPurchase(target.id, confirmCoin)
            if (result.isSuccess) {
                _ui.update { it.copy(cancelling = null, pendingCoinCancel = null, pendingCoinCancelMsg = null) }
                Toasts.success(result.message ?: "خرید باطل و کدها آزاد شدند")
                // The wallet is refreshed only after a coin-confirmed cancel.
                if (confirmCoin) WalletStore.refresh()
                load()
            } else if (result.code == ApiResult.CONFIRMATION_REQUIRED && !confirmCoin) {
                // Because cancelling is cleared here, a following call with confirmCoin true finds
                // its target in pendingCoinCancel.
                _ui.update { it.copy(cancelling = null, pendingCoinCancel = target, pendingCoinCancelMsg = result.message) }
            } else {
                // Any other failure closes both dialogs before the error toast.
                _ui.update { it.copy(cancelling = null, pendingCoinCancel = null, pendingCoinCancelMsg = null) }
                Toasts.error(result.message)
            }
        }
    }
}

/** True when the search text or mode is no longer the one [asked] held. */
private fun PurchasesUiState.leftSearchOf(asked: PurchasesUiState) =
    search != asked.search || searchBy != asked.searchBy
