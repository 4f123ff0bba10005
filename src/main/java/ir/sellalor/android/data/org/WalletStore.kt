package ir.sellalor.android.data.org

import ir.sellalor.android.data.model.OrgWallet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared organizer wallet state. [refresh] fetches the wallet from the server and publishes it
 * here; observers read [wallet] instead of fetching it themselves.
 */
object WalletStore {
    private val _wallet = MutableStateFlow<OrgWallet?>(null)
    val wallet: StateFlow<OrgWallet?> = _wallet.asStateFlow()

    /** Re-fetch the wallet from the server. No-op if the server can't return one. */
    suspend fun refresh() {
        // A null result leaves the previous wallet published rather than clearing it, so observers
        // keep the last known wallet until clear() runs.
        OrgApi.wallet()?.let { _wallet.value = it }
    }

    /** Drop the cached wallet. */
    fun clear() {
        _wallet.value = null
    }
}
