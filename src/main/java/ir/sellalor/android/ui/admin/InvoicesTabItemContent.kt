/*
 * Draws one invoice row of a lazy list: it takes the invoice at the given index and hands it to
 * InvoiceCard with four actions.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.sellalor.android.data.model.Invoice

internal class InvoicesTabItemContent(
    private val items: List<Invoice>,
    private val viewModel: AdminBillingViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because List.get throws otherwise.
        val inv = items[index]
        InvoiceCard(
            inv,
            SelectInvoiceAction(viewModel, inv),
            StageInvoiceConfirmAction(viewModel, inv),
            StageInvoiceCancelAction(viewModel, inv),
            FilterByOrganizationAction(viewModel, inv),
        )
    }
}
