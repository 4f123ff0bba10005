/*
 * Draws one package row: it reads the package at the given index and passes it, with the view
 * model, to PackageCard.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.sellalor.android.data.model.CoinPackage

internal class PackagesTabItemContent(
    private val items: List<CoinPackage>,
    private val viewModel: AdminBillingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cp = items[index]
        PackageCard(cp, viewModel)
    }
}
