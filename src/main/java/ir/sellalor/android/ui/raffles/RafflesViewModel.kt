/*
 * Holds the raffle list screen's state and runs its server calls in viewModelScope. List fetches
 * go through launchListLoad, which keeps one job, so a newer load, refresh or resume cancels the
 * older one. Each fetch reads the current view mode when it runs and writes the answer into ui.
 * Mutating actions show a toast and, once the server accepts them, call load(), which also rereads
 * the device's stored draw snapshots into savedOffline. Locking saves the returned snapshot
 * locally, and unlocking clears it.
 */
package ir.sellalor.android.ui.raffles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.org.WalletStore
import ir.sellalor.android.data.prize.DrawSnapshotStore
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.Toasts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RafflesViewModel(
    private val api: RaffleApi,
    private val isOwner: Boolean,
) : ViewModel() {
    private val _ui = MutableStateFlow(RafflesUiState())
    val ui: StateFlow<RafflesUiState> = _ui.asStateFlow()

    /**
     * Raffles whose draw snapshot is stored on the device (see [DrawSnapshotStore]),
     * reloaded by [loadSaved].
     */
    private val _savedOffline = MutableStateFlow<List<Raffle>>(emptyList())
    val savedOffline: StateFlow<List<Raffle>> = _savedOffline.asStateFlow()

    /**
     * The one list load in flight; a new load cancels it, so only the latest answer is applied
     * (and clears the spinner of a refresh it cancelled).
     */
    private var listJob: Job? = null

    /**
     * Cancels the previous list job before starting block, so at most one fetch is live and a
     * cancelled one never reaches its final update.
     */
    private fun launchListLoad(block: suspend CoroutineScope.() -> Unit) {
        listJob?.cancel()
        listJob = viewModelScope.launch(block = block)
    }

    /**
     * Fetches as soon as the model is created, using the default view mode in RafflesUiState.
     */
    init { load() }

    fun isOwner(): Boolean = isOwner

    fun loadSaved() {
        viewModelScope.launch {
            // The store is read off the main thread, and its result replaces savedOffline whole.
            _savedOffline.value = withContext(Dispatchers.IO) { DrawSnapshotStore.savedRaffles() }
        }
    }

    fun setViewMode(v: RaffleViewMode) {
        // The mode is set before load(), so the fetch, which reads viewMode when it runs, asks for
        // the new mode.
        _ui.update { it.copy(viewMode = v) }
        load()
    }

    fun load() {
        loadSaved()
        launchListLoad {
            _ui.update { it.copy(isLoading = true) }
            val list = api.raffles(_ui.value.viewMode.wire)
            // Clears both flags, so a spinner left on by a cancelled fetch is turned off as well.
            _ui.update { it.copy(isLoading = false, isRefreshing = false, raffles = list) }
        }
    }

    fun refresh() {
        launchListLoad {
            // Raises isRefreshing rather than isLoading and, unlike load(), does not reload saved
            // snapshots.
            _ui.update { it.copy(isRefreshing = true) }
            val list = api.raffles(_ui.value.viewMode.wire)
            _ui.update { it.copy(isLoading = false, isRefreshing = false, raffles = list) }
        }
    }

    fun onResume() {
        loadSaved()
        // Fetches without raising any flag, but clears both when the answer arrives.
        launchListLoad {
            val list = api.raffles(_ui.value.viewMode.wire)
            _ui.update { it.copy(isLoading = false, isRefreshing = false, raffles = list) }
        }
    }

    /**
     * On success it shows okMsg and reloads, and on failure it shows the server's message and
     * leaves state unchanged. These launches are not tied to listJob, so a list load never cancels
     * them.
     */
    private fun runAction(okMsg: String, call: suspend () -> ApiResult) {
        viewModelScope.launch {
            val r = call()
            if (r.isSuccess) {
                Toasts.success(okMsg)
                load()
            } else {
                Toasts.error(r.message)
            }
        }
    }

    fun archive(id: Long) = runAction("آرشیو شد") { api.archiveRaffle(id) }
    fun softDelete(id: Long) = runAction("به حذف\u200cشده منتقل شد") { api.deleteRaffle(id) }
    fun restore(id: Long) = runAction("بازیابی شد") { api.restoreRaffle(id) }
    fun permanentDelete(id: Long) {
        viewModelScope.launch {
            val r = api.permanentDeleteRaffle(id)
            if (!r.isSuccess) {
                Toasts.error(r.message)
            } else {
                // Prefers the server's message when it has non-blank text, then refreshes
                // WalletStore before reloading.
                Toasts.success(r.message?.takeIf { it.isNotBlank() } ?: "حذف دائم شد")
                WalletStore.refresh()
                load()
            }
        }
    }

    fun lockDraw(raffleId: Long) {
        viewModelScope.launch {
            val (r, json) = PrizeApi.lockDraw(raffleId)
            // A null snapshot means the lock did not succeed, so nothing is saved and the list is
            // not reloaded.
            if (json == null) {
                Toasts.error(r.message); return@launch
            }
            // Keep a local copy of the locked draw's snapshot
            val saved = withContext(Dispatchers.IO) { DrawSnapshotStore.save(raffleId, json) }
            // The server has already locked the draw, so a failed local save only changes the
            // toast, and load() still runs.
            if (saved) Toasts.success("دوره بسته شد — نسخه\u200cی پشتیبان روی گوشی ذخیره شد")
            else Toasts.error("دوره بسته شد ولی ذخیره\u200cی نسخه روی گوشی ناموفق بود")
            load()
        }
    }

    fun unlockDraw(raffleId: Long) {
        viewModelScope.launch {
            val r = PrizeApi.unlockDraw(raffleId)
            if (!r.isSuccess) {
                Toasts.error(r.message)
            } else {
                // The local snapshot is dropped only after the server confirms the unlock.
                withContext(Dispatchers.IO) { DrawSnapshotStore.clear(raffleId) }
                Toasts.success("دوره باز شد — فروش و تغییر کدها دوباره آزاد است")
                load()
            }
        }
    }

    fun create(
        name: String,
        capacity: Int,
        start: Int,
        codePrice: Long,
        codePattern: CodePattern?,
        autoBuy: Boolean?,
        autoBuyMaxPerPurchase: Int?,
        operatorUserIds: List<Long>?,
        operatorCanManageDrawLock: Boolean?,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            val r = api.createRaffle(name, capacity, start, codePrice, codePattern, autoBuy, autoBuyMaxPerPurchase, operatorUserIds, operatorCanManageDrawLock)
            if (!r.isSuccess) {
                Toasts.error(r.message)
            } else {
                Toasts.success("دوره ایجاد شد")
                // onDone runs right after success, before the wallet refresh and reload, and is
                // not called on failure.
                onDone()
                WalletStore.refresh()
                load()
            }
        }
    }

    fun edit(
        raffle: Raffle,
        name: String,
        capacity: Int,
        start: Int,
        codePrice: Long,
        codePattern: CodePattern?,
        autoBuy: Boolean?,
        autoBuyMaxPerPurchase: Int?,
        operatorUserIds: List<Long>?,
        operatorCanManageDrawLock: Boolean?,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            // Only raffle.id is taken from the existing raffle, and every other field is sent as
            // passed, nullable ones included.
            val r = api.editRaffle(raffle.id, name, capacity, start, codePrice, codePattern, autoBuy, autoBuyMaxPerPurchase, operatorUserIds, operatorCanManageDrawLock)
            if (!r.isSuccess) {
                Toasts.error(r.message)
            } else {
                Toasts.success("دوره ویرایش شد")
                onDone()
                WalletStore.refresh()
                load()
            }
        }
    }
}
