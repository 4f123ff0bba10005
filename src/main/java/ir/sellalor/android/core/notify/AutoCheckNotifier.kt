package ir.sellalor.android.core.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.sellalor.android.R
import ir.sellalor.android.core.sms.SmsListenerPrefs

/** Ongoing notification shown while the automatic SMS check is on. */
object AutoCheckNotifier {
    private const val TAG = "AutoCheckNotifier"
    private const val CHANNEL_ID = "sms_auto_check"
    private const val NOTIF_ID = 4002

    /** Shows or cancels the notification to match [SmsListenerPrefs.isEnabled]. */
    fun sync(context: Context) {
        val nm = NotificationManagerCompat.from(context)
        if (!SmsListenerPrefs.isEnabled(context)) {
            nm.cancel(NOTIF_ID)
            return
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "بررسی خودکار پیامک‌ها", NotificationManager.IMPORTANCE_LOW)
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("بررسی خودکار پیامک‌ها روشن است")
            .setContentText("پیامک‌های بانکی رسیده به پنل فرستاده می‌شوند")
            .setOngoing(true)
            .build()
        runCatching { nm.notify(NOTIF_ID, notif) }
            .onFailure { Log.w(TAG, "notify failed", it) }
    }
}
