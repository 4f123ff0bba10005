/*
 * Turns a list index into the key that key gives the package stored there.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPackage

internal class PackagesTabKey(
    private val key: (CoinPackage) -> Any,
    private val items: List<CoinPackage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
