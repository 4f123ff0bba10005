package ir.sellalor.android.ui.transactions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import ir.sellalor.android.core.sms.SmsListenerPrefs
import ir.sellalor.android.core.sms.SmsUploader
import ir.sellalor.android.core.sms.normalizeSmsSender
import ir.sellalor.android.core.sms.parseAmountRial
import ir.sellalor.android.core.sms.senderMatches
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * SMS auto-check: while listening is on, a bank SMS from a configured sender number is uploaded
 * (or queued when the server gives no answer). The parts of a multipart message are joined.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION || !SmsListenerPrefs.isEnabled(context)) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val sender = normalizeSmsSender(parts.firstOrNull()?.originatingAddress ?: return)
        if (SmsListenerPrefs.numbers(context).none { senderMatches(sender, it) }) return
        val body = parts.joinToString("") { it.messageBody.orEmpty() }
        val app = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SmsUploader.uploadOrQueue(app, sender, body, parseAmountRial(body), parts.first().timestampMillis, null)
            } finally {
                pending.finish()
            }
        }
    }
}
