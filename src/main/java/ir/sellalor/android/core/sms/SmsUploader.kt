package ir.sellalor.android.core.sms

import android.content.Context
import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.transaction.TransactionApi

/** ارسال پیامک‌های بانکی به سرور، یا صف آفلاین وقتی پاسخی نمی‌آید. */
object SmsUploader {

    /** Stores the panel's sender numbers from [TransactionApi.settings]; false when it failed. */
    suspend fun refreshNumbers(ctx: Context): Boolean {
        val s = TransactionApi.settings() ?: return false
        SmsListenerPrefs.setNumbers(ctx, s.numbers.map { it.number }.toSet())
        return true
    }

    /** Uploads one SMS, or queues it when the server gives no answer. Card 0 means "no card". */
    suspend fun uploadOrQueue(ctx: Context, sender: String, body: String, amountRial: Long?, receivedAt: Long, cardId: Long?) {
        val card = cardId?.takeIf { it != 0L }
        val (r, _) = TransactionApi.upload(sender, body, amountRial, receivedAt, card)
        if (noAnswer(r)) SmsListenerPrefs.enqueue(ctx, sender, body, amountRial, receivedAt, card)
    }

    /** asResult gives a failure with code 0 and the network message only when there is no body. */
    internal fun noAnswer(r: ApiResult): Boolean = !r.isSuccess && r.code == 0 && r.message == "خطای شبکه"
}
