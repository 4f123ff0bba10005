package ir.sellalor.android.core.notify

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import ir.sellalor.android.data.push.PushApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps this device's FCM token and registers it with the panel; [unregister] removes it again
 * on logout. [init] must run first (SellaLor.onCreate).
 */
object PushSync {
    private const val TAG = "PushSync"
    private const val PREFS = "push_sync"
    private const val KEY_TOKEN = "token"

    private var prefs: SharedPreferences? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        val app = context.applicationContext
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { onToken(app, it) }
    }

    /** Keeps [token] and registers it; a failed registration is only logged. */
    fun onToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
        scope.launch {
            val result = PushApi.register(token)
            if (!result.isSuccess) Log.w(TAG, "register failed: ${result.message}")
        }
    }

    /** Removes the kept token's registration; does nothing when no token was kept. */
    suspend fun unregister() {
        val token = prefs?.getString(KEY_TOKEN, null) ?: return
        PushApi.unregister(token)
    }
}
