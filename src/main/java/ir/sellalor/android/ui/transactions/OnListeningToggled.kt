package ir.sellalor.android.ui.transactions

import android.app.Application
import ir.sellalor.android.core.notify.AutoCheckNotifier
import ir.sellalor.android.core.sms.SmsListenerPrefs
import ir.sellalor.android.core.sms.SmsUploader
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.flow.update

/**
 * React to the SMS-listening switch. Turning OFF disables it immediately. Turning ON first refreshes the
 * sender numbers (`refreshNumbers`) and ONLY enables if that succeeds AND there's at least one number.
 */
suspend fun onListeningToggled(enabled: Boolean, permissionGranted: Boolean, model: TransactionsViewModel) {
    // Turning off needs no permission or numbers check, so it always succeeds.
    if (!enabled) {
        SmsListenerPrefs.setEnabled(model.getApplication<Application>(), false)
        model._ui.update { it.copy(listening = false) }
        AutoCheckNotifier.sync(model.getApplication<Application>())
        Toasts.success("بررسی خودکار پیامک\u200cها خاموش شد")
    } else if (!permissionGranted) {
        // The stored flag and UI state stay unchanged when permission is missing.
        Toasts.error("برای بررسی خودکار پیامک\u200cها دسترسی SMS لازم است")
    } else {
        val ok = SmsUploader.refreshNumbers(model.getApplication<Application>())
        // Numbers are read after the refresh, so a successful refresh that yields an empty list
        // still refuses to enable.
        if (ok && SmsListenerPrefs.numbers(model.getApplication<Application>()).isNotEmpty()) {
            SmsListenerPrefs.setEnabled(model.getApplication<Application>(), true)
            model._ui.update { it.copy(listening = true) }
            AutoCheckNotifier.sync(model.getApplication<Application>())
            Toasts.success("بررسی خودکار پیامک\u200cها فعال شد")
        } else {
            Toasts.error("ابتدا شماره\u200cی فرستنده را در تنظیمات تعریف کنید")
        }
    }
}
