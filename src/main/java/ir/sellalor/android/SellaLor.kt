/*
 * Sets up the app at launch: passes its context to the API client, draw snapshot store, session
 * cache and push sync, schedules the attention poll worker, and then creates the container. It
 * also provides a default WorkManager configuration.
 */
package ir.sellalor.android

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import ir.sellalor.android.core.network.ApiClient
import ir.sellalor.android.core.notify.AttentionPollWorker
import ir.sellalor.android.core.notify.PushSync
import ir.sellalor.android.data.auth.SessionCache
import ir.sellalor.android.data.prize.DrawSnapshotStore

class SellaLor : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration (library manifests are not merged here).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Set only by this class in onCreate. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
        DrawSnapshotStore.init(this)
        SessionCache.init(this)
        PushSync.init(this)
        AttentionPollWorker.schedule(this)
        container = AppContainer()
    }
}
