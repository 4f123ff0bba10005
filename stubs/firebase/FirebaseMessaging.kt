// Stand-in for the Firebase Messaging client, which no registry here serves. It holds only the
// members the app calls and does nothing on its own: no token is ever delivered and no push
// arrives unless a test calls the service itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task

/** The push service base class: the app overrides the two callbacks. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

/** A received push: its flat data map and its optional notification block. */
class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}

/** Token source; the stand-in has no token to give. */
class FirebaseMessaging private constructor() {
    /**
     * Never completes here, so no token arrives, unlike the real client, which fetches one.
     */
    val token: Task<String> = Task()

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
