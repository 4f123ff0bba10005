package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.BuyerWallet

/**
 * Returns null for every wallet, so it never supplies a key.
 */
object WalletsNoKey : (BuyerWallet) -> Any? {
    override fun invoke(p1: BuyerWallet): Nothing? = null
}
