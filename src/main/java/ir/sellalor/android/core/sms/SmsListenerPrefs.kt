package ir.sellalor.android.core.sms

import android.content.Context
import android.content.SharedPreferences
import ir.sellalor.android.data.transaction.TransactionApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * تنظیمات بررسی خودکار پیامک (SharedPreferences): کلید روشن/خاموش، شماره‌های فرستنده و صف
 * آفلاین پیامک‌هایی که هنوز به سرور نرسیده‌اند.
 */
object SmsListenerPrefs {
    private const val PREFS = "sms_listener"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_NUMBERS = "numbers"
    private const val KEY_OUTBOX = "outbox"
    private val flushing = Mutex()

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)

    fun setEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply()

    fun numbers(ctx: Context): Set<String> = prefs(ctx).getStringSet(KEY_NUMBERS, null)?.toSet() ?: emptySet()

    fun setNumbers(ctx: Context, numbers: Set<String>) = prefs(ctx).edit().putStringSet(KEY_NUMBERS, numbers).apply()

    private fun outbox(ctx: Context): List<JSONObject> {
        val a = runCatching { JSONArray(prefs(ctx).getString(KEY_OUTBOX, null) ?: "[]") }.getOrElse { JSONArray() }
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    private fun saveOutbox(ctx: Context, items: List<JSONObject>) =
        prefs(ctx).edit().putString(KEY_OUTBOX, JSONArray(items).toString()).apply()

    /** Queues one SMS for a later [flushOutbox]; a null amount or card is left out. */
    @Synchronized
    fun enqueue(ctx: Context, sender: String, body: String, amountRial: Long?, receivedAt: Long, cardId: Long?) =
        saveOutbox(ctx, outbox(ctx) + JSONObject().put("sender", sender).put("body", body)
            .put("amountRial", amountRial).put("receivedAt", receivedAt).put("cardId", cardId))

    @Synchronized
    private fun dropSent(ctx: Context, sent: Set<String>) = saveOutbox(ctx, outbox(ctx).filterNot { it.toString() in sent })

    /**
     * Uploads the queued SMS in order with [TransactionApi.upload] and drops those the server
     * answered. Stops at the first one without an answer, keeping it and the rest queued.
     */
    suspend fun flushOutbox(ctx: Context) = flushing.withLock {
        val sent = mutableSetOf<String>()
        for (o in outbox(ctx)) {
            val (r, _) = TransactionApi.upload(
                o.getString("sender"), o.getString("body"),
                if (o.isNull("amountRial")) null else o.getLong("amountRial"), o.getLong("receivedAt"),
                if (o.isNull("cardId")) null else o.getLong("cardId"),
            )
            if (SmsUploader.noAnswer(r)) break
            sent.add(o.toString())
        }
        if (sent.isNotEmpty()) dropSent(ctx, sent)
    }
}
