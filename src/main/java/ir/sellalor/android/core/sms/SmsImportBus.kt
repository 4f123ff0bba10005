package ir.sellalor.android.core.sms

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * متن پیامک اشتراک‌گذاشته‌شده با اپ. پیش از ساخته‌شدن صفحهٔ تراکنش‌ها می‌رسد، پس تا
 * [consume] نگه داشته می‌شود.
 */
object SmsImportBus {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun push(text: String) { _pending.value = text }

    fun consume() { _pending.value = null }
}
