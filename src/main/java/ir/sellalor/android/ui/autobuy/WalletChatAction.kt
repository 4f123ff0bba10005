/*
 * Binds a view model and wallet into a no-argument callback that runs openChat(wallet).
 */
package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.BuyerWallet

internal class WalletChatAction(
    private val vm: AutoBuyViewModel,
    private val wallet: BuyerWallet
) : () -> Unit {
    override fun invoke() {
        vm.openChat(wallet)
    }
}
