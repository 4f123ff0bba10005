package ir.sellalor.android.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import ir.sellalor.android.data.model.Invoice
import kotlin.jvm.functions.Function4

private class InvoicesTabItemContent(
    private val items: List<Invoice>,
    private val viewModel: AdminBillingViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Draws the invoice at index with four actions, each bound to that invoice. Index must lie
     * within items, or items[index] throws.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, unused: Int) {
        val inv = items[index]
        InvoiceCard(
            inv,
            InvoiceAction1(viewModel, inv),
            InvoiceAction2(viewModel, inv),
            InvoiceAction3(viewModel, inv),
            InvoiceAction4(viewModel, inv),
            composer,
            0,
        )
    }
}
