package ir.sellalor.android.ui.raffledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.model.DrawSnapshot
import ir.sellalor.android.data.model.PagedCodes
import ir.sellalor.android.data.model.RaffleCode
import ir.sellalor.android.data.model.SellResult
import ir.sellalor.android.data.prize.DrawSnapshotStore
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel صفحهٔ جزئیات رافل و حالت‌های صفحه (تب، صفحه‌بندی، فیلتر، حالت آزادسازی، برگهٔ فروش، …).
 * [sellQtyParam] >= 0 یعنی برگهٔ فروش یک‌بار، بعد از نخستین بارگذاری، با همین تعداد خودکار باز شود ([autoSellDone]).
 * [txId] > 0 یعنی بعد از فروش، تراکنش با خرید ربط داده شود ([TransactionApi.link]).
 * [forceOfflineSnapshot] صفحه را فقط از نسخهٔ ذخیره‌شده روی گوشی بار می‌کند.
 */
class RaffleDetailViewModel(
    val raffleId: Long,
    private val api: RaffleApi,
    private val sellQtyParam: Int = -1,
    private val txId: Long = 0L,
    private val forceOfflineSnapshot: Boolean = false,
    initialTab: String? = null,
) : ViewModel() {

    /**
     * This becomes true only after a load that produced a raffle. A failed first load leaves the
     * automatic sell sheet pending, and later reloads (after a sale, release or lock) never reopen
     * it.
     */
    private var autoSellDone = false

    private val _ui = MutableStateFlow(RaffleDetailUiState(
        openedFromOfflineSnapshot = forceOfflineSnapshot,
        tab = when (initialTab) {
            "purchases" -> DetailTab.Purchases
            "prizes" -> DetailTab.Prizes
            else -> DetailTab.Codes
        },
    ))
    val ui: StateFlow<RaffleDetailUiState> = _ui.asStateFlow()

    init {
        // Both loads start together, so loadCodes may read openedFromOfflineSnapshot before
        // loadRaffle sets it. loadRaffle therefore reloads the codes once it falls back to the
        // snapshot.
        loadRaffle()
        loadCodes()
    }

    // نسخهٔ ذخیره‌شدهٔ قرعه‌کشی روی گوشی؛ JSON خراب یعنی null.
    private suspend fun localSnapshot() = withContext(Dispatchers.IO) {
        DrawSnapshotStore.load(raffleId)?.let { runCatching { DrawSnapshot.fromJson(it) }.getOrNull() }
    }

    fun loadRaffle() {
        viewModelScope.launch {
            // شکست شبکه یعنی null؛ آن‌وقت رافل از snapshot محلی خوانده می‌شود.
            val fromApi = if (forceOfflineSnapshot) null else runCatching { api.raffleDetail(raffleId) }.getOrNull()
            val snapshot = localSnapshot()
            val raffle = fromApi ?: snapshot?.toRaffle()
            // This is true only when the server gave nothing and the snapshot supplied the raffle.
            // If both are missing, the state is left untouched.
            val fromOffline = fromApi == null && raffle != null
            if (raffle != null) {
                _ui.update { s -> s.copy(
                    raffle = raffle,
                    openedFromOfflineSnapshot = fromOffline,
                    // دوره قفل است و نسخهٔ محلی با نسل قفل فعلی می‌خواند.
                    snapshotReady = raffle.isDrawLocked && snapshot != null &&
                        (fromOffline || raffle.drawLockGeneration == 0 || snapshot.generation == raffle.drawLockGeneration),
                    // نسخهٔ محلی هست ولی دوره باز است یا نسل قفل فرق دارد.
                    snapshotStale = snapshot != null && (!raffle.isDrawLocked ||
                        (raffle.drawLockGeneration > 0 && snapshot.generation != raffle.drawLockGeneration)),
                    // فقط یک‌بار، بعد از نخستین بارگذاری: برگهٔ فروش با تعداد url؛ در حالت آفلاین هرگز.
                    sellOpen = !fromOffline && (s.sellOpen || (!autoSellDone && sellQtyParam >= 0)),
                    sellInitialQty = if (autoSellDone) s.sellInitialQty else sellQtyParam.coerceAtLeast(0),
                ) }
                autoSellDone = true
            }
            // در حالت آفلاین کدها دوباره از snapshot بار می‌شوند.
            if (fromOffline) loadCodes()
        }
    }

    fun loadCodes() {
        viewModelScope.launch {
            _ui.update { it.copy(codesLoading = true) }
            // The page and filter are read once here. A change made while this request runs starts
            // its own load, and this answer is then dropped.
            val s = _ui.value
            // صفحهٔ خالی از سرور با snapshot محلی جایگزین می‌شود، اگر باشد.
            val page = if (forceOfflineSnapshot || s.openedFromOfflineSnapshot) {
                localSnapshot()?.pagedCodes(s.codePage, 100, s.codeFilter.wire) ?: PagedCodes(emptyList(), 0)
            } else {
                val fromApi = api.codes(raffleId, s.codePage, 100, s.codeFilter.wire)
                // A page counts as empty only when it has no items and a total of 0. Only then is
                // the snapshot tried; without a snapshot the empty server page is kept.
                if (fromApi.items.isNotEmpty() || fromApi.totalCount != 0) fromApi
                else localSnapshot()?.pagedCodes(s.codePage, 100, s.codeFilter.wire) ?: fromApi
            }
            _ui.update {
                if (it.leftCodesOf(s)) it
                else it.copy(codes = page.items, codesTotal = page.totalCount, codesLoading = false)
            }
        }
    }

    /**
     * بازبارگذاریِ **دستی**: هم رافل (`raffleDetail`) هم لیستِ کدهای صفحهٔ فعلی (`codes`) را دوباره
     * می‌گیرد؛ اگر سرور جواب ندهد از snapshot محلی.
     * در این مدت [RaffleDetailUiState.codesRefreshing] برابر true است.
     */
    fun refreshCodes() {
        viewModelScope.launch {
            _ui.update { it.copy(codesRefreshing = true) }
            val s = _ui.value
            // رافل برای سربرگ/آمار دوباره گرفته می‌شود؛ شکست شبکه یعنی null.
            val fromApi = if (forceOfflineSnapshot) null else runCatching { api.raffleDetail(raffleId) }.getOrNull()
            // snapshot فقط در حالت آفلاین یا شکست شبکه خوانده می‌شود.
            val useSnapshot = forceOfflineSnapshot || fromApi == null
            val snapshot = if (useSnapshot) localSnapshot() else null
            val codesPage = if (useSnapshot) snapshot?.pagedCodes(s.codePage, 100, s.codeFilter.wire) ?: PagedCodes(emptyList(), 0)
                else api.codes(raffleId, s.codePage, 100, s.codeFilter.wire)
            // As in loadCodes: the codes of a page or filter left meanwhile are dropped.
            _ui.update {
                if (it.leftCodesOf(s)) it.copy(codesRefreshing = false) else it.copy(
                    codes = codesPage.items,
                    codesTotal = codesPage.totalCount,
                    codesLoading = false,
                    codesRefreshing = false,
                    openedFromOfflineSnapshot = useSnapshot && (snapshot != null || it.openedFromOfflineSnapshot),
                    raffle = fromApi ?: snapshot?.toRaffle() ?: it.raffle,
                )
            }
        }
    }

    /**
     * به‌روزرسانیِ دوره‌ای رافل و کدهای صفحهٔ فعلی؛ در حالت آفلاین یا حین بارگذاری کاری نمی‌کند.
     */
    fun poll() {
        if (forceOfflineSnapshot || _ui.value.openedFromOfflineSnapshot) return
        viewModelScope.launch {
            val s = _ui.value
            // A poll is skipped while a load or refresh runs, so its older data does not overwrite
            // theirs.
            if (s.codesLoading || s.codesRefreshing) return@launch
            // A null raffle ends the poll before the codes are fetched, so raffle and codes change
            // together or not at all.
            val raffle = api.raffleDetail(raffleId) ?: return@launch
            val codesPage = api.codes(raffleId, s.codePage, 100, s.codeFilter.wire)
            // Codes of a page or filter left meanwhile are dropped.
            _ui.update {
                if (it.leftCodesOf(s)) it.copy(raffle = raffle) else it.copy(
                    raffle = raffle,
                    codes = codesPage.items,
                    codesTotal = codesPage.totalCount,
                )
            }
        }
    }

    fun setTab(t: DetailTab) = _ui.update { it.copy(tab = t) }
    /**
     * The filter resets to page 1 because the old page may not exist under the new filter.
     */
    fun setCodeFilter(f: CodeFilter) { _ui.update { it.copy(codeFilter = f, codePage = 1) }; loadCodes() }
    fun setCodePage(p: Int) { _ui.update { it.copy(codePage = p) }; loadCodes() }

    fun toggleReleaseMode() = _ui.update { it.copy(releaseMode = !it.releaseMode) }
    fun toggleFullPhone() = _ui.update { it.copy(showFullPhone = !it.showFullPhone) }
    fun togglePhone(id: Long) = _ui.update {
        // Each id is added on the first tap and removed on the next.
        it.copy(revealedPhones = if (id in it.revealedPhones) it.revealedPhones - id else it.revealedPhones + id)
    }

    // ---- releaseCode ----
    fun askRelease(code: RaffleCode) = _ui.update { it.copy(releaseConfirm = code) }
    fun dismissReleaseConfirm() = _ui.update { it.copy(releaseConfirm = null) }

    fun release(codeId: Long) {
        // The confirmation closes before the request, so a slow answer cannot leave the dialog
        // open.
        _ui.update { it.copy(releaseConfirm = null) }
        doRelease(codeId, confirmCoin = false)
    }
    fun confirmCoinRelease() {
        val id = _ui.value.pendingCoinRelease ?: return
        // pendingCoinReleaseMsg is cleared together with the pending id, so the message from the 413 answer
        // does not outlive its dialog.
        _ui.update { it.copy(pendingCoinRelease = null, pendingCoinReleaseMsg = null) }; doRelease(id, confirmCoin = true)
    }
    fun dismissCoinRelease() = _ui.update { it.copy(pendingCoinRelease = null, pendingCoinReleaseMsg = null) }

    fun askCancelReservation(code: RaffleCode) = _ui.update { it.copy(reservationCancel = code) }
    fun dismissReservationCancel() = _ui.update { it.copy(reservationCancel = null) }

    /**
     * لغوِ رزرو؛ در موفقیت کدها و رافل، در شکست فقط کدها دوباره بار می‌شوند.
     */
    fun cancelReservation(purchaseId: Long) {
        _ui.update { it.copy(reservationCancel = null) }
        viewModelScope.launch {
            val r = api.cancelReservation(purchaseId)
            if (r.isSuccess) {
                Toasts.success("رزرو لغو و کدهایش آزاد شدند")
                loadCodes(); loadRaffle()
            } else {
                Toasts.error(r.message)
                loadCodes()
            }
        }
    }

    private fun doRelease(codeId: Long, confirmCoin: Boolean) {
        viewModelScope.launch {
            val r = api.releaseCode(codeId, confirmCoin)
            when {
                r.isSuccess -> { Toasts.success("کد آزاد شد"); loadCodes(); loadRaffle() }
                // With code 413 the code id is kept as pending and the message shown.
                // confirmCoinRelease repeats the request with confirmCoin = true.
                r.code == ApiResult.CONFIRMATION_REQUIRED -> _ui.update { it.copy(pendingCoinRelease = codeId, pendingCoinReleaseMsg = r.message) }
                else -> Toasts.error(r.message)
            }
        }
    }

    // ---- فروش دستی ----
    fun setSellOpen(v: Boolean) = _ui.update { it.copy(sellOpen = v) }
    fun setReceipt(r: SellResult?) = _ui.update { it.copy(receipt = r) }
    fun setPrintOpen(v: Boolean) = _ui.update { it.copy(printOpen = v) }
    fun setStatusDialogOpen(v: Boolean) = _ui.update { it.copy(statusDialogOpen = v) }

    /** بعد از فروش: برگهٔ فروش بسته و رسید نشان داده می‌شود؛ با [txId] تراکنش به خرید ربط می‌یابد. */
    fun onSellDone(result: SellResult) {
        // The receipt is shown before linking. A failed link only shows a toast; the sale stands.
        _ui.update { it.copy(sellOpen = false, receipt = result) }
        if (txId > 0) viewModelScope.launch {
            val linked = TransactionApi.link(txId, result.purchaseId)
            if (!linked.isSuccess) Toasts.error("لینک تراکنش ناموفق بود: ${linked.message}")
        }
        // These reloads do not wait for the link request.
        loadCodes(); loadRaffle()
    }

    /**
     * قفل قرعه‌کشی: [PrizeApi.lockDraw] دوره را روی سرور می‌بندد و نسخهٔ پشتیبان را برمی‌گرداند
     * که روی گوشی ذخیره می‌شود.
     */
    fun lockDraw() {
        viewModelScope.launch {
            _ui.update { it.copy(lockBusy = true) }
            val (result, json) = PrizeApi.lockDraw(raffleId)
            // lockBusy is cleared before the result is checked, so the error path also ends the
            // busy state.
            _ui.update { it.copy(lockBusy = false) }
            // Without JSON nothing is written to the phone.
            if (json == null) { Toasts.error(result.message); return@launch }
            val saved = withContext(Dispatchers.IO) { DrawSnapshotStore.save(raffleId, json) }
            if (saved) Toasts.success("دوره بسته شد — نسخه\u200Cی پشتیبان روی گوشی ذخیره شد")
            else Toasts.error("دوره بسته شد ولی ذخیره\u200Cی نسخه روی گوشی ناموفق بود")
            loadRaffle() // snapshotReady را از خود ذخیرهٔ سمت-گوشی mirror می‌کند
        }
    }

    /**
     * گرفتن دوبارهٔ نسخهٔ پشتیبان از سرور ([PrizeApi.drawSnapshot]) و ذخیره روی **همین** گوشی،
     * بدون تغییر قفل سمتِ سرور.
     */
    fun refreshSnapshot() {
        viewModelScope.launch {
            _ui.update { it.copy(lockBusy = true) }
            val (result, json) = PrizeApi.drawSnapshot(raffleId)
            _ui.update { it.copy(lockBusy = false) }
            if (json == null) { Toasts.error(result.message); return@launch }
            val saved = withContext(Dispatchers.IO) { DrawSnapshotStore.save(raffleId, json) }
            if (saved) {
                // The flags are set at once; the following loadRaffle recomputes them from the
                // stored snapshot and the raffle's lock generation.
                _ui.update { it.copy(snapshotReady = true, snapshotStale = false) }
                Toasts.success("نسخه\u200Cی پشتیبان روی این گوشی ذخیره شد")
            } else {
                _ui.update { it.copy(snapshotReady = false) }
                Toasts.error("ذخیره\u200Cی نسخه روی گوشی ناموفق بود — دوباره تلاش کنید")
            }
            loadRaffle()
        }
    }

    /**
     * بازگشایی دوره: [PrizeApi.unlockDraw] قفل سرور را برمی‌دارد و نسخهٔ محلی پاک می‌شود.
     */
    fun unlockDraw() {
        viewModelScope.launch {
            _ui.update { it.copy(lockBusy = true) }
            val r = PrizeApi.unlockDraw(raffleId)
            // The status dialog closes whether the unlock succeeds or fails.
            _ui.update { it.copy(statusDialogOpen = false, lockBusy = false) }
            if (!r.isSuccess) { Toasts.error(r.message); return@launch }
            // The local snapshot is removed only after the server unlock succeeded.
            withContext(Dispatchers.IO) { DrawSnapshotStore.clear(raffleId) }
            _ui.update { it.copy(snapshotReady = false, snapshotStale = false) }
            Toasts.success("دوره باز شد — فروش و تغییر کدها دوباره آزاد است")
            loadRaffle()
        }
    }
}

/** True when this state shows another page or filter of codes than [asked] did. */
private fun RaffleDetailUiState.leftCodesOf(asked: RaffleDetailUiState) =
    codePage != asked.codePage || codeFilter != asked.codeFilter
