package ir.sellalor.android.core.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import ir.sellalor.android.R

/**
 * User-picked sound for operator push notifications (see
 * [PushMessagingService]). A channel's sound can't be changed after it is
 * created, so each sound gets its own channel id (suffixed with the sound
 * key). Other suffixed channels are swept the next time a sound is applied.
 *
 * Sounds are shipped in res/raw — the key doubles as both the
 * SharedPreferences value and the raw resource name.
 */
object PushSound {

    private const val PREFS = "push_sound"
    private const val KEY = "key"
    const val KEY_DEFAULT = "default"
    const val KEY_MUTE = "mute"

    const val CHANNEL_PREFIX = "op_ev_"
    // Legacy channel ids, always swept.
    private val LEGACY_CHANNELS = setOf("operator_events", "operator_events_v2")

    private var previewRingtone: Ringtone? = null

    fun current(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, KEY_DEFAULT) ?: KEY_DEFAULT

    /** Persists the choice and (re)creates the live notification channel for it. */
    fun set(context: Context, key: String) {
        // apply() updates the in-memory prefs at once, so applyChannel below already reads the new
        // key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, key).apply()
        applyChannel(context)
    }

    /**
     * (key, label) choices for the picker UI: the system default, every
     * sound in res/raw (discovered at runtime via reflection, sorted by
     * name), and mute.
     */
    fun options(): List<Pair<String, String>> {
        // Every field of R.raw is listed, so any raw resource shows up as a choice, with its name
        // used as the key.
        val rawSounds = R.raw::class.java.declaredFields
            .map { it.name }
            .sorted()
            .map { it to prettify(it) }
        return listOf(KEY_DEFAULT to "پیش‌فرض") + rawSounds + (KEY_MUTE to "بی‌صدا")
    }

    /** Ensures the channel matching [current] exists, sweeping stale ones. Safe to call often. */
    fun applyChannel(context: Context): String {
        val key = current(context)
        val channelId = channelId(key)
        // Without a NotificationManager the id is still returned but no channel is created.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return channelId
        val stale = nm.notificationChannels.filter {
            // The live id is never deleted, so user edits to its settings survive repeated calls;
            // channels without the prefix or a legacy id are left alone.
            it.id != channelId && (it.id.startsWith(CHANNEL_PREFIX) || it.id in LEGACY_CHANNELS)
        }
        for (ch in stale) nm.deleteNotificationChannel(ch.id)
        val channel = NotificationChannel(
            channelId, "رویدادهای ربات", if (key == KEY_MUTE) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "اعلان‌های اپراتوری ربات فروش خودکار"
            if (key == KEY_MUTE) {
                setSound(null, null)
                enableVibration(false)
            } else {
                enableVibration(true)
                setSound(soundUri(context, key),
                    AudioAttributes.Builder()
                        .setUsage(if (key == KEY_DEFAULT) AudioAttributes.USAGE_NOTIFICATION else AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
            }
        }
        // Recreating an existing id only updates its name and description; sound and importance
        // stay fixed, which is why each key has its own id.
        nm.createNotificationChannel(channel)
        return channelId
    }

    /** Plays [key] once for the picker UI without touching the saved pref. */
    fun playPreview(context: Context, key: String) {
        stopPreview()
        if (key == KEY_MUTE) return
        val ringtone = RingtoneManager.getRingtone(context, soundUri(context, key))
        ringtone?.play()
        previewRingtone = ringtone
    }

    fun stopPreview() {
        previewRingtone?.stop()
        previewRingtone = null
    }

    private fun channelId(key: String) = CHANNEL_PREFIX + key

    private fun soundUri(context: Context, key: String): Uri = if (key == KEY_DEFAULT) {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    } else {
        Uri.parse("android.resource://${context.packageName}/raw/$key")
    }

    /**
     * For example, "soft_bell" becomes "Soft Bell".
     */
    private fun prettify(resName: String): String =
        resName.split('_').joinToString(" ") { part ->
            part.replaceFirstChar { it.uppercaseChar() }
        }
}
