/*
 * Turns a per-wallet content-type function into an index-based one by applying it to items[index];
 * an out-of-range index throws.
 */
package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.BuyerWallet

class WalletsContentType(
    private val contentType: (BuyerWallet) -> Any?,
    private val items: List<BuyerWallet>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
