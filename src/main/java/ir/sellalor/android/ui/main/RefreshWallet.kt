/*
 * Suspending wrapper that delegates wallet refreshing to WalletStore.refresh.
 */
package ir.sellalor.android.ui.main

import ir.sellalor.android.data.org.WalletStore

suspend fun refreshWallet() {
    WalletStore.refresh()
}
