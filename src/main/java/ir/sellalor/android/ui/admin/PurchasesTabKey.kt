/*
 * Turns a list index into the key that key gives the purchase stored there.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPurchase

internal class PurchasesTabKey(
    private val key: (CoinPurchase) -> Any,
    private val items: List<CoinPurchase>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
