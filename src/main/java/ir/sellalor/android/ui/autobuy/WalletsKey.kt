/*
 * Turns a per-wallet key function into an index-based one by applying it to items[index].
 */
package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.BuyerWallet

class WalletsKey(
    private val key: (BuyerWallet) -> Any,
    private val items: List<BuyerWallet>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
