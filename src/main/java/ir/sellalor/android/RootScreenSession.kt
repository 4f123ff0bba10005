/*
 * Checks at startup whether a session can resume online or offline.
 */
package ir.sellalor.android

import ir.sellalor.android.core.network.ApiClient
import ir.sellalor.android.data.auth.AuthRepository
import ir.sellalor.android.data.auth.SessionCache
import ir.sellalor.android.data.prize.DrawSnapshotStore

internal suspend fun canRestoreSession(repository: AuthRepository): Boolean {
    // Without a resolvable base URL, this returns false and never calls the repository.
    if (ApiClient.resolveBaseUrl(true) == null) return false
    return repository.restoreSession()
}

internal fun hasSavedSession(): Boolean {
    // Offline entry needs both a cached session and at least one saved raffle snapshot.
    return SessionCache.load() != null && DrawSnapshotStore.savedRaffles().isNotEmpty()
}
