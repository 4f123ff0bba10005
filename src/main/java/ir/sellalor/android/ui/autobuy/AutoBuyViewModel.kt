/*
 * Holds the state of an auto-buy admin screen with two tabs: top-up requests filtered by status,
 * and buyer wallets with search and paging. Every public method changes one immutable
 * AutoBuyUiState through the private flow. Methods that talk to the server launch a coroutine in
 * viewModelScope, call AutoBuyApi or RaffleApi, and write the result back. Dialog targets such as
 * match, resolve, ledger, chat and cancel live in that state. Each async load checks that its
 * target or query is still current before writing, so a late reply cannot overwrite a newer
 * selection, and ids in the busy set mark rows with a call in flight.
 */
package ir.sellalor.android.ui.autobuy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.autobuy.AutoBuyApi
import ir.sellalor.android.data.model.BuyerWallet
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.model.TopUpRequest
import ir.sellalor.android.data.org.WalletStore
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.Toasts

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AutoBuyViewModel : ViewModel() {

    /**
     * This is the only writer of screen state; every change goes through update with copy, so each
     * one is applied atomically to the latest value.
     */
    private val _ui = MutableStateFlow(AutoBuyUiState())
    val ui: StateFlow<AutoBuyUiState> = _ui.asStateFlow()

    /**
     * Reloads only the list of the selected tab; the other tab keeps its last loaded data.
     */
    fun refreshActive() { when (_ui.value.tab) { AutoBuyTab.Requests -> loadRequests(); AutoBuyTab.Wallets -> loadWallets() } }

    fun setTab(tab: AutoBuyTab) {
        // The tab is stored before the load starts, so a refreshActive call made right after this
        // one targets the new tab.
        _ui.update { it.copy(tab = tab) }
        when (tab) { AutoBuyTab.Requests -> loadRequests(); AutoBuyTab.Wallets -> loadWallets() }
    }

    // ── Requests ───────────────────────────────────────────────────────────
    fun setReqStatus(status: String) {
        // Picking the status already shown does nothing, so no duplicate request is sent.
        if (status == _ui.value.reqStatus) return
        _ui.update { it.copy(reqStatus = status) }
        loadRequests()
    }

    fun loadRequests() {
        viewModelScope.launch {
            // The status is captured before the call so the check below can drop a stale reply: if
            // status A was requested and B was picked meanwhile, A's reply only clears the loading
            // flag and B's own load fills the list.
            val status = _ui.value.reqStatus
            _ui.update { it.copy(reqLoading = true) }
            val page = AutoBuyApi.requests(status = status)
            if (_ui.value.reqStatus == status) {
                _ui.update {
                    // A null page empties the list but keeps the previous counts, since the page
                    // object itself serves as the counts.
                    it.copy(reqLoading = false, requests = page?.items ?: emptyList(), counts = page ?: it.counts)
                }
            } else {
                _ui.update { it.copy(reqLoading = false) }
            }
        }
    }

    fun toggleExpand(id: Long) {
        // An id already in expanded is removed and an absent one is added, so each call flips one
        // row.
        _ui.update { it.copy(expanded = if (id in it.expanded) it.expanded - id else it.expanded + id) }
    }

    /** Runs an action for one request while marking it busy; reloads the list on success. */
    private fun act(id: Long, okMsg: String?, call: suspend () -> ApiResult) {
        viewModelScope.launch {
            _ui.update { it.copy(busy = it.busy + id) }
            val res = call()
            // The busy mark is removed before the outcome is reported, whether the call succeeded
            // or failed; a null okMsg means a success reloads the list without a toast.
            _ui.update { it.copy(busy = it.busy - id) }
            if (res.isSuccess) {
                okMsg?.let { Toasts.success(it) }
                loadRequests()
            } else Toasts.error(res.message)
        }
    }

    fun setResolveTarget(r: TopUpRequest?, approve: Boolean = true) {
        // A null request clears the target; otherwise the request is paired with the approve flag
        // that resolveRequest reads later.
        _ui.update { it.copy(resolveTarget = r?.let { req -> req to approve }) }
    }

    fun openMatch(r: TopUpRequest) {
        // Null suggestions mark the dialog as loading, and the reply is stored only if the same
        // request is still the match target, so closing or switching the dialog discards it.
        _ui.update { it.copy(matchTarget = r, suggestions = null) }
        viewModelScope.launch {
            val list = AutoBuyApi.matchSuggestions(r.id)
            if (_ui.value.matchTarget?.id == r.id) _ui.update { it.copy(suggestions = list) }
        }
    }
    fun closeMatch() = _ui.update { it.copy(matchTarget = null, suggestions = null) }

    fun pickMatch(txId: Long) {
        // Without an open match target there is nothing to link, so the call is ignored.
        val target = _ui.value.matchTarget ?: return
        viewModelScope.launch {
            _ui.update { it.copy(busy = it.busy + target.id) }
            val res = AutoBuyApi.matchRequest(target.id, txId)
            _ui.update { it.copy(busy = it.busy - target.id) }
            if (res.isSuccess) {
                Toasts.success("تراکنش متصل شد")
                _ui.update { it.copy(matchTarget = null, suggestions = null) }
                loadRequests()
            } else Toasts.error(res.message)
        }
    }

    fun resolveRequest(note: String?) {
        val (r, approve) = _ui.value.resolveTarget ?: return
        // The target is cleared before the call so the dialog closes at once; a note that is blank
        // after trimming is sent as null.
        _ui.update { it.copy(resolveTarget = null) }
        act(r.id, if (approve) "تأیید و شارژ شد" else "رد شد") {
            AutoBuyApi.resolveRequest(r.id, approve, note?.trim()?.ifEmpty { null })
        }
    }

    fun restoreRequest(r: TopUpRequest) =
        act(r.id, "درخواست به صف بررسی برگشت") { AutoBuyApi.restoreRequest(r.id) }

    // ── Factor / cancel ────────────────────────────────────────────────────
    fun openFactorReceipt(req: TopUpRequest) {
        // A request with no purchaseId has no receipt to build; missing purchase name and mobile
        // fields become empty strings for SellResult.
        val pid = req.purchaseId ?: return
        val sell = SellResult(
            purchaseId = pid,
            assignedCodes = req.purchaseCodes,
            raffleName = req.purchaseRaffleName ?: "",
            buyerName = req.purchaseBuyerName ?: "",
            buyerMobile = req.purchaseBuyerMobile ?: "",
            description = req.purchaseDescription,
            soldAt = req.purchaseSoldAtIso,
            receiptHeader = req.receiptHeader,
            receiptFooter = req.receiptFooter,
            receiptTemplate = req.receiptTemplate,
        )
        _ui.update { it.copy(factorReceipt = sell to req.factorCodeDigits) }
    }
    fun closeFactorReceipt() = _ui.update { it.copy(factorReceipt = null) }

    // ── Cancel purchase ────────────────────────────────────────────────────
    fun startCancelFactor(req: TopUpRequest) = _ui.update { it.copy(cancelFactor = req) }
    fun dismissCancelFactor() = _ui.update { it.copy(cancelFactor = null) }
    fun dismissCoinCancel() = _ui.update { it.copy(pendingCoinCancel = null, pendingCoinCancelMsg = null) }

    fun cancelFactor(confirmCoin: Boolean = false, refundWallet: Boolean = true) {
        // The target comes from the first-step dialog or, on the confirming second call, from
        // pendingCoinCancel, because the first step clears cancelFactor.
        val target = _ui.value.cancelFactor ?: _ui.value.pendingCoinCancel ?: return
        val pid = target.purchaseId ?: run { return }
        viewModelScope.launch {
            _ui.update { it.copy(busy = it.busy + target.id) }
            val res = RaffleApi.cancelPurchase(pid, confirmCoinCharge = confirmCoin, refundWallet = refundWallet)
            _ui.update { it.copy(busy = it.busy - target.id) }
            if (res.isSuccess) {
                _ui.update { it.copy(cancelFactor = null, pendingCoinCancel = null, pendingCoinCancelMsg = null) }
                Toasts.success(res.message ?: "فاکتور باطل شد و به خریدار اطلاع داده شد")
                // Only a confirmed coin charge is followed by a WalletStore refresh.
                if (confirmCoin) WalletStore.refresh()
                loadRequests()
            } else if (res.code == ApiResult.CONFIRMATION_REQUIRED && !confirmCoin) {
                _ui.update { it.copy(cancelFactor = null, pendingCoinCancel = target, pendingCoinCancelMsg = res.message, pendingCoinRefundWallet = refundWallet) }
            } else {
                _ui.update { it.copy(cancelFactor = null, pendingCoinCancel = null, pendingCoinCancelMsg = null) }
                Toasts.error(res.message)
            }
        }
    }

    // ── Wallets ────────────────────────────────────────────────────────────
    private var walletSearchJob: Job? = null
    fun setWalletSearch(q: String) {
        _ui.update { it.copy(walletSearch = q) }
        // Each keystroke cancels the pending load and restarts a 350 ms wait, so typing abc
        // quickly triggers one load, for abc only.
        walletSearchJob?.cancel()
        walletSearchJob = viewModelScope.launch { delay(350); loadWallets() }
    }

    fun loadWallets() {
        viewModelScope.launch {
            val q = _ui.value.walletSearch
            _ui.update { it.copy(walletsLoading = true) }
            val page = AutoBuyApi.wallets(q.trim().ifEmpty { null })
            // A reply for a query the user has since changed only clears the loading flag; a
            // current reply replaces the list and resets paging to page 1.
            if (_ui.value.walletSearch == q) {
                _ui.update {
                    it.copy(
                        walletsLoading = false,
                        wallets = page.items,
                        walletsTotal = page.totalCount,
                        walletsPage = 1,
                    )
                }
            } else {
            _ui.update { it.copy(walletsLoading = false) }
        }
        }
    }

    fun loadMoreWallets() {
        val current = _ui.value
        // No page is fetched while one is already loading or once every item is in; with 40 of 40
        // wallets loaded the call returns.
        if (current.walletsLoadingMore || current.wallets.size >= current.walletsTotal) return
        viewModelScope.launch {
            val q = current.walletSearch
            _ui.update { it.copy(walletsLoadingMore = true) }
            val nextPage = current.walletsPage + 1
            val page = AutoBuyApi.wallets(q.trim().ifEmpty { null }, page = nextPage)
            // A page of an older query is dropped, as in loadWallets: the list now holds the new one.
            _ui.update {
                if (it.walletSearch != q) it.copy(walletsLoadingMore = false) else it.copy(
                    walletsLoadingMore = false,
                    wallets = it.wallets + page.items,
                    walletsPage = it.walletsPage + 1,
                    walletsTotal = page.totalCount,
                )
            }
        }
    }

    fun openLedger(w: BuyerWallet) {
        // A null ledger marks it as loading; the reply is kept only while the same wallet's ledger
        // is still open.
        _ui.update { it.copy(ledgerOf = w, ledger = null) }
        viewModelScope.launch {
            val list = AutoBuyApi.walletLedger(w.id)
            if (_ui.value.ledgerOf?.id == w.id) _ui.update { it.copy(ledger = list) }
        }
    }
    fun closeLedger() = _ui.update { it.copy(ledgerOf = null, ledger = null) }

    fun setAdjustOf(w: BuyerWallet?) = _ui.update { it.copy(adjustOf = w) }

    fun openChat(w: BuyerWallet) {
        _ui.update { it.copy(chatOf = w, chat = null, chatHasMore = false) }
        viewModelScope.launch {
            val list = AutoBuyApi.walletChat(w.id)
            // A first page of at least 100 messages sets chatHasMore; a shorter page means there
            // are no older messages to fetch.
            if (_ui.value.chatOf?.id == w.id) _ui.update { it.copy(chat = list, chatHasMore = list.size >= 100) }
        }
    }
    fun closeChat() = _ui.update { it.copy(chatOf = null, chat = null) }

    /** Loads the page older than the oldest loaded message (id-based cursor). */
    fun loadOlderChat() {
        val w = _ui.value.chatOf ?: return
        // Messages are kept oldest first, so the first id is the cursor. With no chat loaded yet,
        // or an empty one, there is nothing to page from; while a page loads, the cursor is taken.
        val oldest = _ui.value.chat?.firstOrNull()?.id ?: return
        if (_ui.value.chatLoadingOlder) return
        viewModelScope.launch {
            _ui.update { it.copy(chatLoadingOlder = true) }
            val older = AutoBuyApi.walletChat(w.id, beforeId = oldest)
            // A page of a chat that is no longer open is dropped.
            _ui.update {
                // Older messages are prepended so the list stays oldest first and the next cursor
                // stays at index 0.
                if (it.chatOf?.id != w.id) it.copy(chatLoadingOlder = false) else it.copy(
                    chatLoadingOlder = false,
                    chat = older + (it.chat ?: emptyList()),
                    chatHasMore = older.size >= 100,
                )
            }
        }
    }

    fun toggleSuspend(w: BuyerWallet) {
        viewModelScope.launch {
            _ui.update { it.copy(busy = it.busy + w.id) }
            // The wallet snapshot passed in decides the direction: a suspended wallet is
            // unsuspended and any other is suspended. On success the list reloads to show the new
            // state.
            val res = if (w.isSuspended) AutoBuyApi.unsuspendWallet(w.id) else AutoBuyApi.suspendWallet(w.id)
            _ui.update { it.copy(busy = it.busy - w.id) }
            if (res.isSuccess) { res.message?.let { Toasts.success(it) }; loadWallets() }
            else Toasts.error(res.message)
        }
    }

    fun adjustWallet(deltaRial: Long, note: String?) {
        // The adjustment applies to the wallet chosen by setAdjustOf and is ignored when none is
        // chosen; deltaRial is forwarded as given, and the dialog closes only on success.
        val w = _ui.value.adjustOf ?: return
        viewModelScope.launch {
            _ui.update { it.copy(busy = it.busy + w.id) }
            val res = AutoBuyApi.adjustWallet(w.id, deltaRial, note?.trim()?.ifEmpty { null })
            _ui.update { it.copy(busy = it.busy - w.id) }
            if (res.isSuccess) { Toasts.success("موجودی اصلاح شد"); _ui.update { it.copy(adjustOf = null) }; loadWallets() }
            else Toasts.error(res.message)
        }
    }
}
