package ir.sellalor.android.ui.transactions

import android.content.Context
import android.content.SharedPreferences
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.sms.SmsListenerPrefs
import ir.sellalor.android.core.sms.SmsUploader
import ir.sellalor.android.core.util.faNum
import ir.sellalor.android.data.model.ImportItem
import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.TxDaySummary
import ir.sellalor.android.data.model.TxStatus
import ir.sellalor.android.data.org.WalletStore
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

private const val PREFS = "tx_list"
private const val KEY_ORDER_ASC = "order_asc"

internal fun listPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/**
 * Joins status and day with a pipe, as "status|day".
 */
internal fun dayKey(status: String, day: String) = "$status|$day"

class TransactionsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The sort order is restored from preferences and defaults to ascending.
     */
    internal val _ui = MutableStateFlow(
        TransactionsUiState(
            orderAsc = listPrefs(app).getBoolean(KEY_ORDER_ASC, true)
        )
    )
    val ui: StateFlow<TransactionsUiState> = _ui.asStateFlow()

    /** تب‌هایی که یک بار بارگذاری شده‌اند و در تازه‌سازی بی‌صدا سینک می‌شوند. */
    private val loadedTabs = mutableSetOf<String>()
    private var selectedTab = TxStatus.Pending.wire

    init { load() }

    fun load() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            fetchAll()
            // Also clears refreshing in case a refresh started while loading.
            _ui.update { it.copy(loading = false, refreshing = false) }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _ui.update { it.copy(refreshing = true) }
            fetchAll()
            _ui.update { it.copy(refreshing = false) }
        }
    }

    /**
     * برگشت به اپ (resume): فلاش صف آفلاین (خطایش نادیده گرفته می‌شود) +
     * تازه‌سازی بی‌صدا.
     */
    fun onResume() {
        viewModelScope.launch {
            runCatching { SmsListenerPrefs.flushOutbox(getApplication()) }
            silentRefresh()
        }
    }

    /** بارگذاری پایه: تب‌های پایه + تنظیمات + کارت‌ها. */
    private suspend fun fetchAll() {
        // صف آفلاین را اول تخلیه کن تا فهرست همگام باشد
        runCatching { SmsListenerPrefs.flushOutbox(getApplication()) }
        // Pending and Open are always synced, even if the user has not opened them.
        loadedTabs.add(TxStatus.Pending.wire)
        loadedTabs.add(TxStatus.Open.wire)
        silentRefresh()

        val s = TransactionApi.settings()
        _ui.update {
            it.copy(
                settings = s,
                listening = SmsListenerPrefs.isEnabled(getApplication())
            )
        }
        // Sender numbers are refreshed only while listening is on.
        if (SmsListenerPrefs.isEnabled(getApplication())) {
            // شماره‌های فرستنده را همگام نگه دار
            runCatching { SmsUploader.refreshNumbers(getApplication()) }
        }
        // کارت‌ها جدا بارگذاری می‌شوند تا بقیه منتظر نمانند
        viewModelScope.launch {
            TransactionApi.cards()?.let { cards -> _ui.update { it.copy(cards = cards) } }
        }
    }

    /**
     * فیلتر کارت: با تغییر آن داده‌ها پاک و تب فعال و تب‌های پایه از نو
     * بارگذاری می‌شوند؛ بقیه با ensureTab در تغییر تب.
     */
    fun switchCardFilter(cardId: Long?) {
        // Choosing the filter that is already active does nothing.
        if (cardId == _ui.value.cardFilter) return
        // Only the selected tab stays marked as loaded. fetchAll adds Pending and Open again, and
        // any other tab reloads through ensureTab when it is shown.
        loadedTabs.clear()
        loadedTabs.add(selectedTab)
        // Old data is cleared before the fetch so results for two different cards never appear
        // together.
        _ui.update {
            it.copy(
                loading = true,
                cardFilter = cardId,
                botTotal = 0,
                days = emptyMap(),
                dayItems = emptyMap(),
                openDays = emptySet(),
                dayLoading = emptySet(),
                counts = emptyMap(),
                expanded = emptySet()
            )
        }
        viewModelScope.launch {
            fetchAll()
            // This can run before the card list finishes, because fetchAll loads cards in its own
            // coroutine.
            _ui.update { it.copy(loading = false) }
        }
    }

    /**
     * لیست روزهای یک تب. @return null = شکست شبکه یا درخواست قدیمی
     * (فیلتر کارت در این فاصله عوض شده).
     */
    private suspend fun fetchDays(status: String): List<TxDaySummary>? {
        // The card filter is captured before the request so a reply that arrives after the filter
        // changed is dropped. Null then means either a network failure or a stale reply, and the
        // caller stops syncing that tab.
        val filter = _ui.value.cardFilter                       // زمینهٔ درخواست
        // The bot and archive tabs query status "all". Bot narrows by kind "bot", archive sends no
        // kind and sets the archive flag, and every other tab is a sale tab with kind "sale".
        val listStatus = if (status == "bot" || status == "archive") "all" else status
        val kind = if (status == "bot") "bot" else if (status == "archive") null else "sale"
        val r = TransactionApi.days(listStatus, kind, filter, status == "archive")
            ?: return null                                      // شکست شبکه
        if (_ui.value.cardFilter != filter) return null         // زمینه عوض شده
        if (status == "bot") {
            // نشان ربات = انتظار + باز + انجام‌شده
            _ui.update { it.copy(botTotal = r.pendingCount + r.openCount + r.doneCount) }
        }
        // Only sale tabs overwrite the tab counts, so loading bot or archive never resets the
        // Pending/Open/Done badges.
        _ui.update {
            // بایگانی و ربات شمارهٔ تب‌های فروش را دست نمی‌زنند
            val newCounts =
                if (status == "archive" || status == "bot") it.counts
                else mapOf(
                    TxStatus.Pending to r.pendingCount,
                    TxStatus.Open to r.openCount,
                    TxStatus.Done to r.doneCount
                )
            it.copy(
                days = it.days + (status to r.days),
                counts = newCounts
            )
        }
        return r.days
    }

    /** تراکنش‌های یک روز (برای باز شدن/سینک تب). */
    private suspend fun fetchDay(status: String, day: String) {
        val filter = _ui.value.cardFilter
        val k = dayKey(status, day)
        _ui.update { it.copy(dayLoading = it.dayLoading + k) }
        val kind = if (status == "bot") "bot" else if (status == "archive") null else "sale"
        val listStatus = if (status == "bot" || status == "archive") "all" else status
        val page = TransactionApi.listDay(listStatus, day, kind, filter, status == "archive")
        _ui.update {
            it.copy(dayLoading = it.dayLoading - k)
        }
        // dayLoading is cleared first whatever the outcome, so a failed or stale request still
        // stops the spinner. Its items are kept only if the card filter is unchanged.
        if (page != null && _ui.value.cardFilter == filter) {
            _ui.update {
                it.copy(
                    dayItems = it.dayItems.toMutableMap().apply {
                        // The nested maps are copied rather than edited, so the previous state
                        // object is never mutated.
                        val byDay = (get(status) ?: emptyMap()).toMutableMap()
                        byDay[day] = page.items
                        this[status] = byDay
                    },
                    // شمارهٔ تب‌ها فقط از تب‌های فروش
                    counts = if (status != "archive" && status != "bot") mapOf(
                        TxStatus.Pending to page.pendingCount,
                        TxStatus.Open to page.openCount,
                        TxStatus.Done to page.doneCount
                    ) else it.counts
                )
            }
        }
    }

    /**
     * سینک یک تب: روزهای آن تب را بگیر، روزهای جدید را خودکار باز کن و
     * فقط روزهای باز را تازه کن.
     */
    private suspend fun syncStatus(status: String) {
        val days = fetchDays(status) ?: return
        // تب انجام‌شده: فقط جدیدترین روز خودکار باز می‌شود؛ بقیه: ۱۰ روز اخیر
        val autoOpenCount = if (status == TxStatus.Done.wire) 1 else 10
        val autoOpenKeys = days.take(autoOpenCount)
            .map { dayKey(status, it.date) }
            .filter { it !in _ui.value.openDays }
        // Computed from the same snapshot used for the filter, so the refetch below covers both
        // newly opened and already open days.
        val newOpen = _ui.value.openDays + autoOpenKeys   // همین مجموعه در تازه‌سازی
        if (autoOpenKeys.isNotEmpty()) {
            _ui.update { it.copy(openDays = newOpen) }
        }
        // Only days that are open and present in this fetch are reloaded, one after another. An
        // open day missing from the new list keeps its old items.
        days.filter { dayKey(status, it.date) in newOpen }.forEach { fetchDay(status, it.date) }
    }

    /** اولین بار یک تب دیده شود → سینک؛ دفعات بعد داده‌های قبلی می‌مانند. */
    fun ensureTab(status: String) {
        selectedTab = status
        if (status in loadedTabs) return
        // The tab is marked before the launch, so repeated calls do not start duplicate syncs.
        loadedTabs.add(status)
        viewModelScope.launch { syncStatus(status) }
    }

    fun toggleDay(status: String, day: String) {
        val k = dayKey(status, day)
        val wasOpen = k in _ui.value.openDays
        _ui.update {
            it.copy(openDays = if (wasOpen) it.openDays - k else it.openDays + k)
        }
        // The network is hit only when opening a day whose items were never loaded. Closing a day,
        // or reopening a cached one, uses what is already stored.
        if (!wasOpen && _ui.value.dayItems[status]?.containsKey(day) != true) {
            viewModelScope.launch { fetchDay(status, day) }
        }
    }

    /** ترتیب فهرست: قدیمی↔جدید، ذخیره در ترجیحات. */
    fun toggleOrder() {
        val asc = !_ui.value.orderAsc
        listPrefs(getApplication()).edit().putBoolean(KEY_ORDER_ASC, asc).apply()
        _ui.update { it.copy(orderAsc = asc) }
        Toasts.success(
            if (asc) "نمایش: قدیمی‌ترین اول" else "نمایش: جدیدترین اول"
        )
    }

    /** تازه‌سازی بی‌صدا: همهٔ تب‌های بارگذاری‌شده. */
    internal suspend fun silentRefresh() {
        // Iterates over a copy because ensureTab can add tabs while syncStatus is suspended.
        // Iterating the live set during such an add would throw.
        loadedTabs.toList().forEach { syncStatus(it) }
    }

    /** تازه‌سازی دوره‌ای بدون نمایش بارگذاری. */
    fun autoRefresh() {
        viewModelScope.launch { silentRefresh() }
    }

    /** انجام یک عملیات روی تراکنش + پیام + تازه‌سازی. */
    private fun act(id: Long, okMsg: String?, block: suspend () -> ApiResult) {
        viewModelScope.launch {
            // The id stays in busy only while the request is in flight, and it is removed before
            // the result is handled.
            _ui.update { it.copy(busy = it.busy + id) }
            val r = block()
            _ui.update { it.copy(busy = it.busy - id) }
            if (r.isSuccess) {
                okMsg?.let { Toasts.success(it) }
                silentRefresh()
            } else {
                Toasts.error(r.message)
            }
        }
    }

    fun approve(id: Long) = act(id, "تراکنش تایید شد") { TransactionApi.approve(id) }
    fun reject(id: Long) = act(id, "تراکنش رد شد") { TransactionApi.reject(id) }

    fun markDone(id: Long) = act(id, "انجام‌شده علامت خورد") { ir.sellalor.android.ui.transactions.markDone(id) }

    fun reopen(id: Long, releasePurchase: Boolean = false) {
        doReopen(id, releasePurchase, false)
    }

    /** تأیید کاربر برای برگرداندنی که سرور با کد ۴۱۳ نیاز به تأیید داده بود. */
    fun confirmCoinReopen() {
        // Does nothing when there is no reopen waiting for confirmation.
        val id = _ui.value.pendingCoinReopen ?: return
        _ui.update { it.copy(pendingCoinReopen = null, pendingCoinReopenMsg = null) }
        // The confirmed reopen always releases the purchase and passes the coin confirmation.
        doReopen(id, true, true)
    }

    fun dismissCoinReopen() {
        _ui.update { it.copy(pendingCoinReopen = null, pendingCoinReopenMsg = null) }
    }

    private fun doReopen(id: Long, releasePurchase: Boolean, confirmCoin: Boolean) {
        viewModelScope.launch {
            _ui.update { it.copy(busy = it.busy + id) }
            val r = TransactionApi.setStatus(id, "open", releasePurchase, confirmCoin)
            _ui.update { it.copy(busy = it.busy - id) }
            if (r.isSuccess) {
                Toasts.success(
                    if (releasePurchase) "تراکنش برگشت و کدها آزاد شدند"
                    else "به انجام‌نشده برگشت"
                )
                // آزادسازی کدها → کیف پول هم تازه شود
                if (releasePurchase) WalletStore.refresh()
                silentRefresh()
            } else if (r.code == ApiResult.CONFIRMATION_REQUIRED && !confirmCoin) {
                // سرور تأیید می‌خواهد: دیالوگ تأیید نشان داده شود
                _ui.update { it.copy(pendingCoinReopen = id, pendingCoinReopenMsg = r.message) }
            } else {
                Toasts.error(r.message)
            }
        }
    }

    fun delete(id: Long) = act(id, "تراکنش حذف شد") { TransactionApi.delete(id) }
    /** تأیید همهٔ تراکنش‌های منتظر. */
    fun approveAll() {
        viewModelScope.launch {
            val r = TransactionApi.approveAll()
            if (!r.isSuccess) { Toasts.error(r.message); return@launch }
            Toasts.success(r.message ?: "تایید شد")
            silentRefresh()
        }
    }

    /** بازگردانی یک تراکنش. */
    fun restore(tx: OrgTransaction, day: String) {
        viewModelScope.launch { restoreTransaction(tx, day); silentRefresh() }
    }

    /** پاک‌سازی گروهیِ تراکنش‌های یک وضعیت. */
    fun clearStatus(status: TxStatus) {
        viewModelScope.launch { ir.sellalor.android.ui.transactions.clearStatus(status, this@TransactionsViewModel) }
    }

    fun updateAmount(id: Long, amountRial: Long?) =
        act(id, "مبلغ اصلاح شد") { TransactionApi.updateAmount(id, amountRial) }

    /** ثبت دستی تراکنش. */
    fun createManual(
        sender: String?,
        amountRial: Long?,
        note: String?,
        cardId: Long? = null,
        onDone: () -> Unit
    ) {
        viewModelScope.launch { createManualTransaction(sender, amountRial, note, cardId, onDone, this@TransactionsViewModel) }
    }

    /**
     * ورود دستی پیامک‌ها. گزارش سرور (اضافه/تکراری/نامعتبر) به کاربر نشان
     * داده می‌شود.
     */
    fun importSms(items: List<ImportItem>, cardId: Long? = null, onDone: () -> Unit) {
        viewModelScope.launch {
            _ui.update { it.copy(importing = true) }
            val (r, report) = TransactionApi.importSms(items, cardId)
            _ui.update { it.copy(importing = false) }
            if (r.isSuccess && report != null) {
                val msg = buildList {
                    add("${faNum(report.added)} پیامک اضافه شد")
                    if (report.duplicates > 0) add("${faNum(report.duplicates)} تکراری رد شد")
                    if (report.invalid > 0) add("${faNum(report.invalid)} نامعتبر")
                }.joinToString("، ")
                Toasts.success(msg)
                onDone()
                silentRefresh()
            } else {
                Toasts.error(r.message)
            }
        }
    }

    // ── اسکن صندوق پیامک ───────────────────────────────────────
    /** اسکن صندوق ورودی از [sinceMillis] (فقط نمایش، بدون آپلود) */
    fun scanInbox(sinceMillis: Long) {
        viewModelScope.launch {
            _ui.update { it.copy(scanning = true, scanResults = null) }
            // پیش از اسکن، شماره‌ها را از سرور تازه کن
            runCatching { SmsUploader.refreshNumbers(getApplication()) }
            val numbers = SmsListenerPrefs.numbers(getApplication())
            // Without sender numbers there is nothing to match, so the scan stops and asks for
            // numbers first.
            if (numbers.isEmpty()) {
                _ui.update { it.copy(scanning = false) }
                Toasts.error("اول شماره‌های تراکنش را در تنظیمات تعریف کنید")
                return@launch
            }
            // Reading the SMS inbox runs on the IO dispatcher.
            val hits = withContext(Dispatchers.IO) {
                scanInboxFound(sinceMillis, numbers)
            }
            _ui.update { it.copy(scanning = false, scanResults = hits) }
        }
    }

    fun clearScan() {
        _ui.update { it.copy(scanResults = null) }
    }

    /** درون‌ریزی نتایج اسکن: هر پیامک آپلود یا در صف گذاشته می‌شود. */
    fun importScanned(cardId: Long?, onDone: () -> Unit) {
        // Needs scan results, and refuses to start while another backfill is running.
        val hits = _ui.value.scanResults ?: return
        if (_ui.value.backfilling) return
        viewModelScope.launch {
            // Progress is a (done, total) pair, for example 3 to 10 after three of ten messages.
            _ui.update { it.copy(backfilling = true, backfillProgress = 0 to hits.size) }
            var done = 0
            for (sms in hits) {
                SmsUploader.uploadOrQueue(
                    getApplication(), sms.sender, sms.body, sms.amountRial, sms.date, cardId
                )
                done++
                _ui.update { it.copy(backfillProgress = done to hits.size) }
            }
            _ui.update { it.copy(scanResults = null, backfilling = false, backfillProgress = null) }
            // done counts every message handed to the uploader, whether it was uploaded or queued.
            Toasts.success("${faNum(done)} پیامک وارد صف شد — تکراری\u200cها نادیده گرفته شدند")
            onDone()
            silentRefresh()
        }
    }

    /** باز/بسته کردن جزئیات تراکنش */
    fun toggleExpand(id: Long) {
        _ui.update {
            it.copy(expanded = if (id in it.expanded) it.expanded - id else it.expanded + id)
        }
    }

    /** فاکتور خرید مربوط به تراکنش (فقط وقتی خریدی ثبت شده باشد). */
    fun openReceipt(tx: OrgTransaction) {
        // Transactions without a purchase have no receipt, so nothing is requested.
        if (tx.purchaseId == null) return
        viewModelScope.launch {
            _ui.update { it.copy(receiptLoading = true) }
            val text = TransactionApi.receipt(tx.id)
            _ui.update {
                it.copy(receiptLoading = false,
                    receipt = text ?: it.receipt)
            }
            if (text == null) Toasts.error("فاکتور یافت نشد")
        }
    }

    fun closeReceipt() { _ui.update { it.copy(receipt = null) } }

    // ── انتساب تراکنش به دورهٔ قرعه ────────────────────────────────
    /** باز کردن گفت‌وگوی انتخاب دوره (دوره‌های فعال بارگذاری می‌شوند) */
    fun startAssign(tx: OrgTransaction) {
        _ui.update { it.copy(assignTx = tx, assignLoading = true) }
        viewModelScope.launch {
            val list = RaffleApi.raffles("active")
            _ui.update { it.copy(assignRaffles = list, assignLoading = false) }
            // With no active raffle the dialog is closed again right away.
            if (list.isEmpty()) {
                Toasts.error("دوره‌ی فعالی وجود ندارد")
                _ui.update { it.copy(assignTx = null) }
            }
        }
    }

    fun cancelAssign() {
        _ui.update { it.copy(assignTx = null, assignRaffles = emptyList()) }
    }

    /** تعداد پیشنهادی: مبلغ تراکنش (ریال) ÷ (قیمت هر کد ×۱۰) */
    fun suggestedQty(tx: OrgTransaction, raffle: Raffle): Int {
        // A missing amount, or a code price of zero or less, yields 0. For example, 1,000,000
        // divided by (5,000 × 10) gives 20. Negative results clamp to 0 and huge ones to
        // Int.MAX_VALUE.
        val amountRial = tx.amountRial ?: return 0
        if (raffle.codePrice <= 0) return 0
        return (amountRial / (raffle.codePrice * 10L))
            .coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    /** باز/بسته کردن گفت‌وگوی تنظیمات. */
    fun setSettingsOpen(v: Boolean) = _ui.update { it.copy(settingsOpen = v) }

    fun setCard(id: Long, cardId: Long?) =
        act(id, "کارت تراکنش تغییر کرد") { TransactionApi.setCard(id, cardId) }

    /** گفت‌وگوی تعیین کارت برای یک تراکنش. */
    fun openCardAssign(tx: OrgTransaction) = _ui.update { it.copy(cardAssignTx = tx) }
    fun closeCardAssign() = _ui.update { it.copy(cardAssignTx = null) }

    /** نگاشت شمارهٔ فرستنده به یک کارت. */
    fun learnAlias(cardId: Long, number: String) {
        viewModelScope.launch { ir.sellalor.android.ui.transactions.learnAlias(cardId, number, this@TransactionsViewModel); refreshSettings() }
    }

    internal suspend fun refreshCards() {
        TransactionApi.cards()?.let { cards -> _ui.update { it.copy(cards = cards) } }
    }

    private suspend fun refreshSettings() {
        val s = TransactionApi.settings()
        // A failed fetch keeps the old settings. Numbers are refreshed only when listening is on
        // and the fetch succeeded.
        _ui.update { it.copy(settings = s ?: it.settings) }
        if (SmsListenerPrefs.isEnabled(getApplication()) && s != null) {
            SmsUploader.refreshNumbers(getApplication())
        }
    }

    /** تغییر دستی کلید شنود پیامک. */
    fun onListeningToggled(enabled: Boolean, permissionGranted: Boolean) {
        viewModelScope.launch {
            ir.sellalor.android.ui.transactions.onListeningToggled(enabled, permissionGranted, this@TransactionsViewModel)
            if (enabled) refreshSettings()
        }
    }
}
