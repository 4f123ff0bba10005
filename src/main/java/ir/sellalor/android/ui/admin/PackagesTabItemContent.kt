package ir.sellalor.android.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import ir.sellalor.android.data.model.CoinPackage
import kotlin.jvm.functions.Function4

private class PackagesTabItemContent(
    private val items: List<CoinPackage>,
    private val viewModel: AdminBillingViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws the package at index. The card gets the view model itself, not per-item callbacks.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, unused: Int) {
        val cp = items[index]
        PackageCard(cp, viewModel, composer, 0)
    }
}
