package ir.sellalor.android.ui.common

import kotlinx.coroutines.flow.MutableSharedFlow

/** رویدادهای پیام کوتاه: متن پیام و این‌که خطا است یا نه. */
object Toasts {
    /**
     * tryEmit never suspends; past 8 pending messages, or with no collector, messages are dropped.
     */
    val events = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 8)
    fun success(msg: String) { events.tryEmit(msg to false) }
    fun error(msg: String?) { events.tryEmit((msg ?: "خطا") to true) }
}
