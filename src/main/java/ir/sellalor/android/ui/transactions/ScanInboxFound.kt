package ir.sellalor.android.ui.transactions

import android.app.Application

import ir.sellalor.android.core.sms.InboxSms
import ir.sellalor.android.core.sms.queryInboxSms
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** پیامک‌های صندوق ورودی از شماره‌های داده‌شده پس از `sinceMillis`؛ در صورت خطا فهرست خالی. */
internal suspend fun TransactionsViewModel.scanInboxFound(
    sinceMillis: Long,
    numbers: Set<String>,
): List<InboxSms> = withContext(Dispatchers.IO) {
    // Any exception from the inbox query turns into an empty list, so callers never see a failure.
    runCatching {
        queryInboxSms(getApplication<Application>(), sinceMillis, numbers)
    }.getOrElse { emptyList() }
}
