package ir.sellalor.android.core.notify

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ir.sellalor.android.MainActivity
import ir.sellalor.android.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * Central-panel push receiver. Title and body are read from the flat
 * `data` map ({ open_tab, title, body }), falling back to the
 * `notification` block when the data keys are missing.
 *
 * Every received push requests an AutoBuy refresh, then a notification is
 * posted on [PushSound]'s channel (so the user-picked sound applies).
 * Tapping it opens [MainActivity] with the `open_tab` extra.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushSync.onToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i(TAG, "message received: data=${message.data.keys} notif=${message.notification != null}")
        // Any push that reaches us hints that an operator event just
        // happened in the panel — ask for an AutoBuy refresh right away.
        AutoBuyRefreshBus.requestRefresh()
        // A push with no title in either data or notification is dropped here, after the refresh
        // above has already been requested.
        val title = message.data["title"] ?: message.notification?.title ?: return
        val body = message.data["body"] ?: message.notification?.body.orEmpty()
        val openTab = message.data["open_tab"] ?: "autobuy"
        // Android 13+ requires POST_NOTIFICATIONS to show a notification;
        // if it is denied, the push is dropped here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted - push dropped")
            return
        }
        val channelId = PushSound.applyChannel(this)
        // The request code follows open_tab, so pushes for one tab share a PendingIntent and a
        // push for another tab doesn't rewrite the extra of an older notification.
        val tap = PendingIntent.getActivity(this, openTab.hashCode(),
            Intent(this, MainActivity::class.java)
                .putExtra("open_tab", openTab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title).setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Distinct ids keep notifications stacked instead of replacing each other; a failing
        // notify is only logged.
        runCatching { NotificationManagerCompat.from(this).notify(nextId(), notif) }
            .onFailure { Log.w(TAG, "notify failed", it) }
    }

    private companion object {
        const val TAG = "PushMessaging"
        /**
         * The first id is 5001. The counter lives per process, so after a restart ids repeat and
         * can replace a notification still on screen.
         */
        val notifId = AtomicInteger(5000)
        fun nextId(): Int = notifId.incrementAndGet()
    }
}
