/*
 * Because it is a single object that implements the function type, one shared instance can be
 * passed wherever a (BuyerWallet) -> Any? is expected.
 */
package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.BuyerWallet

/**
 * Returns null for every wallet, so it never supplies a content type.
 */
object WalletsNoContentType : (BuyerWallet) -> Any? {
    override fun invoke(wallet: BuyerWallet): Nothing? = null
}
