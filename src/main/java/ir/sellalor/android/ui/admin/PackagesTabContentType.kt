/*
 * Turns a list index into contentType's result for the package stored there.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.CoinPackage

internal class PackagesTabContentType(
    private val contentType: (CoinPackage) -> Any?,
    private val items: List<CoinPackage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
