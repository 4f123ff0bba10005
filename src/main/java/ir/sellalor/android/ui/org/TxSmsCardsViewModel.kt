/*
 * Backs a screen that manages sender phone numbers, bank cards, the auto-approve setting and the
 * on-device SMS listener flag. Each action launches a coroutine in viewModelScope, calls
 * TransactionApi, shows a toast for the result and, on success, re-fetches only the affected slice
 * into one StateFlow of TxSmsCardsUiState. Settings and cards are fetched on construction. The
 * listener flag lives in SmsListenerPrefs and is mirrored into the state. Turning it on first
 * refreshes sender numbers through SmsUploader.
 */
package ir.sellalor.android.ui.org

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.core.notify.AutoCheckNotifier
import ir.sellalor.android.core.sms.SmsListenerPrefs
import ir.sellalor.android.core.sms.SmsUploader
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.OrgCard
import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TxSmsCardsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The only mutable copy of screen state; callers observe the read-only ui view.
     */
    private val _ui = MutableStateFlow(TxSmsCardsUiState())
    val ui: StateFlow<TxSmsCardsUiState> = _ui.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            val s = TransactionApi.settings()
            val c = TransactionApi.cards().orEmpty()
            // Loading ends even when both calls fail: a null settings result keeps the previous
            // settings, and null cards become an empty list.
            _ui.update { it.copy(loading = false, settings = s ?: it.settings, cards = c, smsListening = SmsListenerPrefs.isEnabled(getApplication())) }
        }
    }

    fun setAutoApprove(v: Boolean) {
        viewModelScope.launch {
            val r = TransactionApi.updateAutoApprove(v)
            if (r.isSuccess) {
                // The state is patched locally only after the server accepts the change; if
                // settings were never loaded they stay null.
                _ui.update { it.copy(settings = it.settings?.copy(autoApprove = v)) }
                Toasts.success(if (v) "تأیید خودکار روشن شد" else "تأیید خودکار خاموش شد")
            } else Toasts.error(r.message)
        }
    }

    fun addNumber(number: String, label: String?, onDone: () -> Unit) {
        viewModelScope.launch {
            // A label that is blank after trimming is sent as null, so "  " becomes null.
            val n = number.trim(); val l = label?.trim()?.takeIf { it.isNotEmpty() }
            val r = TransactionApi.addNumber(n, l)
            // onDone runs before the refresh, so the caller is not kept waiting on the second
            // network call.
            if (r.isSuccess) { Toasts.success("شماره اضافه شد"); onDone(); refreshSettings() }
            else Toasts.error(r.message)
        }
    }

    fun deleteNumber(id: Long) {
        viewModelScope.launch {
            val r = TransactionApi.deleteNumber(id)
            if (r.isSuccess) { Toasts.success("شماره حذف شد"); refreshSettings() }
            else Toasts.error(r.message)
        }
    }

    fun addCard(cardNumber: String, holder: String?, label: String?, onDone: () -> Unit) {
        viewModelScope.launch {
            // Only digits are kept after toEnDigits, so "1234 5678" is sent as "12345678".
            val num = cardNumber.toEnDigits().filter { it.isDigit() }
            val h = holder?.trim()?.takeIf { it.isNotEmpty() }
            val l = label?.trim()?.takeIf { it.isNotEmpty() }
            val r = TransactionApi.cardCreate(num, h, l)
            if (r.isSuccess) { Toasts.success("کارت اضافه شد"); onDone(); refreshCards() }
            else Toasts.error(r.message)
        }
    }

    fun toggleCard(card: OrgCard) {
        viewModelScope.launch {
            // All current fields are resent with isActive flipped; the toast reads the old value,
            // so an active card reports deactivation.
            val r = TransactionApi.cardUpdate(card.id, card.cardNumber, card.holder, card.label, !card.isActive)
            if (r.isSuccess) { Toasts.success(if (card.isActive) "کارت غیرفعال شد" else "کارت فعال شد"); refreshCards() }
            else Toasts.error(r.message)
        }
    }

    fun deleteCard(id: Long) {
        viewModelScope.launch {
            val r = TransactionApi.cardDelete(id)
            if (r.isSuccess) { Toasts.success("کارت حذف شد"); refreshCards() }
            else Toasts.error(r.message)
        }
    }

    private suspend fun refreshCards() {
        // Unlike load, a null result leaves the current card list unchanged.
        TransactionApi.cards()?.let { c -> _ui.update { it.copy(cards = c) } }
    }
    private suspend fun refreshSettings() {
        val s = TransactionApi.settings()
        _ui.update { it.copy(settings = s ?: it.settings) }
        // وقتی بررسی پیامک روشن است، فهرست شماره‌های فرستنده هم به‌روز می‌شود.
        if (SmsListenerPrefs.isEnabled(getApplication()) && s != null) {
            SmsUploader.refreshNumbers(getApplication())
        }
    }

    /**
     * روشن/خاموش‌کردن بررسی خودکار پیامک‌ها. روشن‌کردن، شماره‌های فعلی پنل را می‌گیرد.
     * بدون دسترسی به پیامک، یا وقتی هیچ شماره‌ای تعریف نشده روشن نمی‌شود.
     */
    fun setListening(enabled: Boolean, permissionGranted: Boolean) {
        viewModelScope.launch {
            // Disabling needs neither permission nor numbers, and the flag is persisted before
            // AutoCheckNotifier.sync runs.
            if (!enabled) {
                SmsListenerPrefs.setEnabled(getApplication(), false)
                _ui.update { it.copy(smsListening = false) }
                AutoCheckNotifier.sync(getApplication())
                Toasts.success("بررسی خودکار پیامک‌ها خاموش شد")
                return@launch
            }
            if (!permissionGranted) {
                Toasts.error("برای بررسی خودکار پیامک‌ها دسترسی SMS لازم است")
                return@launch
            }
            val ok = SmsUploader.refreshNumbers(getApplication())
            // Enabling fails unless the refresh reports success and the stored sender list is
            // non-empty.
            if (!ok || SmsListenerPrefs.numbers(getApplication()).isEmpty()) {
                Toasts.error("ابتدا شماره‌ی فرستنده را تعریف کنید")
                return@launch
            }
            // The same order as the disable path: persist the flag, update state, then sync the
            // notifier.
            SmsListenerPrefs.setEnabled(getApplication(), true)
            _ui.update { it.copy(smsListening = true) }
            AutoCheckNotifier.sync(getApplication())
            Toasts.success("بررسی خودکار پیامک‌ها فعال شد")
        }
    }
}
