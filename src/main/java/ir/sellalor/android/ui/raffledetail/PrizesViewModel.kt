package ir.sellalor.android.ui.raffledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.DrawSnapshot
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.RafflePrize
import ir.sellalor.android.data.model.RaffleStatus
import ir.sellalor.android.data.prize.DrawSnapshotStore
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.data.raffle.RaffleApi
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * جایزه‌ها و ثبت برنده‌ی یک دوره. وقتی سرور در دسترس نیست از نسخه‌ی پشتیبانِ روی گوشی
 * کار می‌کند؛ با [offlineSnapshot] همیشه فقط همان نسخه‌ی پشتیبان خوانده می‌شود.
 */
class PrizesViewModel(
    val raffle: Raffle,
    private val api: PrizeApi,
    private val offlineSnapshot: Boolean = false,
) : ViewModel() {

    private val _ui = MutableStateFlow(
        PrizesUiState(drawLocked = raffle.isDrawLocked, offline = offlineSnapshot),
    )
    val ui: StateFlow<PrizesUiState> = _ui.asStateFlow()

    /**
     * Fixed at construction from the given raffle. It does not follow later status changes.
     */
    val isDeleted: Boolean = raffle.status == RaffleStatus.Deleted

    /** نسخه‌ی پشتیبان محلیِ این دوره — یک بار بارگذاری می‌شود و در حافظه می‌ماند. */
    private var snapshot: DrawSnapshot? = null

    /**
     * Only a parsed, non-null snapshot is cached. A missing or unreadable snapshot is looked up in
     * the store again on every call. Store reads run on the IO dispatcher.
     */
    private suspend fun localSnapshot(): DrawSnapshot? =
        snapshot ?: withContext(Dispatchers.IO) {
            DrawSnapshotStore.load(raffle.id)
                ?.let { runCatching { DrawSnapshot.fromJson(it) }.getOrNull() }
                ?.also { snapshot = it }
        }

    init {
        viewModelScope.launch {
            // نسخه‌ی قفل‌شده‌ی روی گوشی را پیش از هر درخواست شبکه اعلام کن.
            val existing = localSnapshot()
            // The snapshot counts as ready only if the raffle is locked and its generation
            // matches. A lock generation of 0, or offline-snapshot mode, accepts any stored
            // snapshot.
            if (existing != null && raffle.isDrawLocked &&
                (offlineSnapshot || raffle.drawLockGeneration == 0 ||
                    existing.generation == raffle.drawLockGeneration)
            ) {
                _ui.update { it.copy(snapshotReady = true, snapshotStale = false) }
            }
            if (!offlineSnapshot) {
                load()
            } else {
                enterOffline()
            }
        }
        // هر ۱۵ ثانیه: اگر آفلاین هستیم یا ثبتِ در انتظار داریم، بی‌صدا دوباره بارگذاری کن.
        viewModelScope.launch {
            while (true) {
                delay(15_000)
                // This poll runs every 15 seconds for the life of viewModelScope. It never reloads
                // in offline-snapshot mode. Otherwise it reloads only while offline or while
                // queued draws remain.
                if (!offlineSnapshot && (_ui.value.offline || DrawSnapshotStore.pending(raffle.id).isNotEmpty())) {
                    load(silent = true)
                }
            }
        }
    }

    /**
     * بارگذاری جایزه‌ها از سرور؛ اگر سرور در دسترس نباشد، یا با [offlineSnapshot]،
     * فهرست از نسخه‌ی پشتیبانِ روی گوشی ساخته می‌شود.
     */
    fun load(silent: Boolean = false) {
        viewModelScope.launch {
            if (offlineSnapshot) {
                enterOffline()
                return@launch
            }
            if (!silent) _ui.update { it.copy(loading = true) }

            try {
                val d = RaffleApi.raffleDetail(raffle.id)
                val snap = localSnapshot()
                if (d != null) {
                    // Example: server lock generation 3 and snapshot generation 2 give match false
                    // and stale true. With no snapshot, both are false.
                    val match = d.isDrawLocked && snap != null && snap.generation == d.drawLockGeneration
                    // A snapshot kept after the server unlocked the raffle also counts as stale.
                    val stale = snap != null && (!d.isDrawLocked || snap.generation != d.drawLockGeneration)
                    _ui.update { it.copy(drawLocked = d.isDrawLocked, snapshotReady = match, snapshotStale = stale) }
                } else if (snap != null) {
                    // جزئیات دوره از سرور نیامد: وضعیت را با نسل قفلِ دوره‌ی در دست بسنج.
                    val match = raffle.drawLockGeneration == 0 || snap.generation == raffle.drawLockGeneration
                    // Without server details, a stored snapshot implies the raffle was locked.
                    _ui.update { it.copy(drawLocked = true, snapshotReady = match, snapshotStale = !match) }
                }

                val list = api.rafflePrizesOrNull(raffle.id)
                // A null list means the server is unreachable, so the offline view is built from
                // the snapshot.
                if (list == null) { enterOffline(silent); return@launch }
                // ثبت‌های آفلاینِ در انتظار را اول بفرست؛ اگر چیزی عوض شد فهرست را دوباره بگیر.
                val fresh = if (syncPending()) api.rafflePrizesOrNull(raffle.id) ?: list else list
                val profiles = api.prizeProfiles()
                _ui.update { it.copy(prizes = fresh, profiles = profiles, loading = false, offline = false) }
            } catch (e: Exception) { enterOffline(silent) }
        }
    }

    private suspend fun enterOffline(silent: Boolean = false) {
        // A failure while reading the snapshot is treated the same as having no snapshot.
        val snap = runCatching { localSnapshot() }.getOrNull()
        if (snap == null) {
            _ui.update { it.copy(prizes = emptyList(), loading = false, snapshotReady = false, offline = true) }
            // A silent reload (the background poll) doesn't repeat the message.
            if (!silent) Toasts.error("اتصال به سرور نیست و نسخه‌ی پشتیبانی روی این گوشی نیست")
            return
        }
        // ثبت‌های در انتظار را روی جایزه‌های نسخه‌ی پشتیبان اعمال کن.
        var prizes = snap.prizes
        val pending = runCatching { DrawSnapshotStore.pending(raffle.id) }.getOrDefault(emptyList())
        for (p in pending) {
            // A queued draw applies only to a prize not yet drawn. If applying it throws, the
            // previous list is kept.
            prizes = runCatching { prizes.map { if (it.id == p.prizeId && !it.isDrawn) applyOfflineDraw(it, snap, p.codeNumber) else it } }
                .getOrDefault(prizes)
        }
        _ui.update {
            // If one prize has several queued draws, associate keeps the last code.
            it.copy(loading = false, offline = true, prizes = prizes, snapshotReady = true, pendingDraws = pending.associate { d -> d.prizeId to d.codeNumber })
        }
    }

    /** ثبت‌های آفلاینِ در انتظار را به سرور می‌فرستد؛ اگر چیزی ثبت یا رد شد true برمی‌گرداند. */
    private suspend fun syncPending(): Boolean {
        val pending = DrawSnapshotStore.pending(raffle.id)
        if (pending.isEmpty()) return false
        var anyApplied = false
        val issues = mutableListOf<String>()
        for (p in pending) {
            // Queued draws are sent in stored order. Ones already accepted stay removed even if a
            // later one stops the loop.
            val (res, win) = api.drawPrizeWinner(raffle.id, p.prizeId, p.codeNumber)
            when {
                win != null -> { DrawSnapshotStore.removePending(raffle.id, p.prizeId); anyApplied = true }
                // Code 0 means no connection. The loop stops, and this entry and all later ones
                // stay queued.
                res.code == 0 -> break // هنوز اتصال نیست — بقیه برای دفعه‌ی بعد می‌مانند.
                else -> {
                    // سرور این ثبت را رد کرد: از صف برمی‌داریم و دلیلش را گزارش می‌کنیم.
                    DrawSnapshotStore.removePending(raffle.id, p.prizeId)
                    issues.add("کد ${faNum(p.codeNumber)}: ${res.message}")
                }
            }
        }
        // The map is rebuilt from the store, so the UI matches whatever is still queued.
        // syncWarnings is null when nothing was rejected.
        _ui.update { it.copy(pendingDraws = DrawSnapshotStore.pending(raffle.id).associate { d -> d.prizeId to d.codeNumber }, syncWarnings = if (issues.isEmpty()) null else issues) }
        // True whenever server data may have changed, whether through acceptance or rejection.
        return anyApplied || issues.isNotEmpty()
    }

    fun update(block: (PrizesUiState) -> PrizesUiState) = _ui.update(block)

    /** قفل دوره روی سرور و ذخیره‌ی نسخه‌ی پشتیبانِ برگشتی روی گوشی. */
    fun lockDraw() {
        viewModelScope.launch {
            _ui.update { it.copy(lockBusy = true) }
            val (res, json) = api.lockDraw(raffle.id)
            _ui.update { it.copy(lockBusy = false) }
            if (json == null) { Toasts.error(res.message); return@launch }
            val saved = withContext(Dispatchers.IO) { lockDrawSaved(json) }
            // The in-memory copy is replaced even if saving failed. An unparseable payload leaves
            // it null, so the store is read again next time.
            snapshot = runCatching { DrawSnapshot.fromJson(json) }.getOrNull()
            if (saved) {
                _ui.update { it.copy(drawLocked = true, snapshotReady = true, snapshotStale = false) }
                Toasts.success("دوره بسته شد — نسخه‌ی پشتیبان روی گوشی ذخیره شد")
            } else {
                // The server lock already succeeded, so the raffle shows as locked even though no
                // local copy exists.
                _ui.update { it.copy(drawLocked = true, snapshotReady = false) }
                Toasts.error("دوره بسته شد ولی ذخیره‌ی نسخه روی گوشی ناموفق بود — دوباره «دانلود نسخه‌ی پشتیبان» را بزنید")
            }
        }
    }

    /** دریافت دوباره‌ی نسخه‌ی پشتیبان از سرور و ذخیره‌اش روی گوشی، بدون تغییر قفل. */
    fun refreshSnapshot() {
        viewModelScope.launch {
            _ui.update { it.copy(lockBusy = true) }
            val (res, json) = api.drawSnapshot(raffle.id)
            _ui.update { it.copy(lockBusy = false) }
            if (json == null) { Toasts.error(res.message); return@launch }
            val saved = withContext(Dispatchers.IO) { refreshSnapshotSaved(json) }
            snapshot = runCatching { DrawSnapshot.fromJson(json) }.getOrNull()
            if (saved) { _ui.update { it.copy(snapshotReady = true, snapshotStale = false) }; Toasts.success("نسخه‌ی پشتیبان به‌روزرسانی شد") }
            else { _ui.update { it.copy(snapshotReady = false) }; Toasts.error("ذخیره‌ی نسخه روی گوشی ناموفق بود — دوباره تلاش کنید") }
        }
    }

    /** باز کردن قفل دوره؛ در صورت موفقیت نسخه‌ی پشتیبانِ روی گوشی پاک می‌شود. */
    fun unlockDraw() {
        _ui.update { it.copy(unlockConfirm = false) }
        viewModelScope.launch {
            _ui.update { it.copy(lockBusy = true) }
            val res = api.unlockDraw(raffle.id)
            _ui.update { it.copy(lockBusy = false) }
            if (res.isSuccess) {
                // The cached copy is dropped too; otherwise localSnapshot would keep returning the
                // old generation.
                DrawSnapshotStore.clear(raffle.id)
                snapshot = null
                _ui.update { it.copy(drawLocked = false, snapshotReady = false, snapshotStale = false) }
                Toasts.success("دوره باز شد — فروش و تغییر کدها دوباره آزاد است")
            } else Toasts.error(res.message)
        }
    }

    /**
     * ثبت برنده با کدِ واردشده. آفلاین، یا وقتی سرور جواب نمی‌دهد و نسخه‌ی پشتیبان
     * داریم، ثبت روی گوشی انجام می‌شود و در صف ارسال می‌ماند.
     */
    fun draw(prize: RafflePrize) {
        // Input digits are converted to ASCII before parsing. Empty or non-numeric input gives
        // null. Zero is accepted, negatives are not.
        val code = toEnDigits(_ui.value.codeInputs[prize.id].orEmpty()).toIntOrNull()
        if (code == null || code < 0) { Toasts.error("شماره‌ی کد برنده را وارد کنید"); return }
        // Set before launching so the UI shows progress. Every path below clears it.
        _ui.update { it.copy(drawingId = prize.id) }
        viewModelScope.launch {
            // In offline mode no network request is made.
            if (_ui.value.offline) { drawOffline(prize, code); return@launch }
            val (res, updated) = api.drawPrizeWinner(raffle.id, prize.id, code)
            when {
                updated != null -> {
                    _ui.update { st ->
                        st.copy(
                            prizes = st.prizes.map { p -> if (p.id == prize.id) updated else p },
                            drawingId = null, codeInputs = st.codeInputs + (prize.id to ""),
                        )
                    }
                    Toasts.success("کد ${faCode(code, raffle.codeDigits)} برنده شد")
                }
                // Only a connection failure (code 0) with a local snapshot falls back to an
                // offline draw. A server rejection is shown as an error.
                res.code == 0 && localSnapshot() != null -> drawOffline(prize, code)
                else -> {
                    _ui.update { it.copy(drawingId = null) }
                    Toasts.error(res.message)
                }
            }
        }
    }

    /** ثبت برنده از روی نسخه‌ی پشتیبان و گذاشتنش در صفِ ارسال به سرور. */
    private suspend fun drawOffline(prize: RafflePrize, code: Int) {
        val snap = localSnapshot()
        if (snap == null) {
            _ui.update { it.copy(drawingId = null) }
            Toasts.error("نسخه‌ی پشتیبانی روی این گوشی نیست")
            return
        }
        // The code must appear as sold in the snapshot before it can be queued.
        if (snap.lookup(code) == null) {
            _ui.update { it.copy(drawingId = null) }
            Toasts.error("کد ${faCode(code, raffle.codeDigits)} در نسخه‌ی پشتیبان فروخته نشده است")
            return
        }
        val next = applyOfflineDraw(prize, snap, code)
        // Queued before the UI update, so a crash after this point still leaves the draw to sync.
        DrawSnapshotStore.addPending(raffle.id, DrawSnapshotStore.PendingDraw(prize.id, code))
        _ui.update {
            it.copy(
                prizes = it.prizes.map { p -> if (p.id == prize.id) next else p },
                drawingId = null, codeInputs = it.codeInputs + (prize.id to ""),
                offline = true,
                pendingDraws = it.pendingDraws + (prize.id to code),
            )
        }
        Toasts.success("ثبت آفلاین شد — بعد از اتصال روی سرور ثبت می‌شود")
    }

    /** اطلاعات خریدارِ کد را از نسخه‌ی پشتیبان روی جایزه می‌گذارد. */
    private fun applyOfflineDraw(prize: RafflePrize, snap: DrawSnapshot, code: Int): RafflePrize {
        val (buyer, pur) = snap.lookup(code) ?: return prize
        // A registered buyer gets every code across all purchases, for example purchases [5, 9]
        // and [2] give [2, 5, 9] and count 3. An anonymous buyer gets only this purchase's codes.
        val codes = if (buyer.buyerId != null) buyer.purchases.flatMap { it.codes }.sorted() else pur.codes.sorted()
        return prize.copy(
            isDrawn = true, winnerNumber = code, winnerBuyerId = buyer.buyerId,
            winnerName = buyer.name, winnerDisplayName = pur.displayName, winnerMobile = buyer.mobile,
            winnerCodeCount = codes.size, winnerCodes = codes, winnerOrgWinCount = buyer.orgWinCount,
        )
    }

    fun clearWinner(prize: RafflePrize) {
        _ui.update { it.copy(clearTarget = null) }
        // A draw that is still queued is removed only on the device. The server is never contacted
        // for it.
        if (_ui.value.pendingDraws.containsKey(prize.id)) {
            // ثبت آفلاینی که هنوز ارسال نشده فقط روی گوشی پاک می‌شود.
            DrawSnapshotStore.removePending(raffle.id, prize.id)
            _ui.update {
                it.copy(
                    prizes = it.prizes.map { p -> if (p.id == prize.id) p.copy(isDrawn = false, winnerNumber = null, winnerBuyerId = null, winnerName = null, winnerDisplayName = null, winnerMobile = null, winnerCodeCount = null, winnerCodes = null, winnerOrgWinCount = null) else p },
                    pendingDraws = it.pendingDraws - prize.id,
                )
            }
            return
        }
        viewModelScope.launch {
            val res = api.clearPrizeWinner(raffle.id, prize.id)
            if (res.isSuccess) {
                _ui.update {
                    it.copy(
                        prizes = it.prizes.map { p -> if (p.id == prize.id) p.copy(isDrawn = false, winnerNumber = null, winnerBuyerId = null, winnerName = null, winnerDisplayName = null, winnerMobile = null, winnerCodeCount = null, winnerCodes = null, winnerOrgWinCount = null) else p },
                    )
                }
            } else {
                Toasts.error(res.message)
            }
        }
    }

    fun deletePrize(prize: RafflePrize) {
        _ui.update { it.copy(deleteTarget = null) }
        viewModelScope.launch {
            val res = api.deleteRafflePrize(raffle.id, prize.id)
            if (res.isSuccess) {
                Toasts.success("جایزه حذف شد")
                // The list is reloaded from the server, not edited locally.
                load()
            } else Toasts.error(res.message)
        }
    }

    /** نمایش یا پنهان کردن شماره‌ی کامل برنده‌ی یک جایزه. */
    fun togglePhone(id: Long) {
        _ui.update { st ->
            st.copy(showPhone = if (id in st.showPhone) st.showPhone - id else st.showPhone + id)
        }
    }
}
