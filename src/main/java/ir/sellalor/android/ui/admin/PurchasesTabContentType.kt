/*
 * Turns a list index into contentType's result for the purchase stored there.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPurchase

internal class PurchasesTabContentType(
    private val contentType: (CoinPurchase) -> Any?,
    private val items: List<CoinPurchase>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
