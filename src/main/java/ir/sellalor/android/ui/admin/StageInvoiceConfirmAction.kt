/*
 * Callback that stages a confirm action for this invoice through StageInvoiceConfirmUpdate and the
 * view model.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

internal class StageInvoiceConfirmAction(
    private val viewModel: AdminBillingViewModel,
    private val invoice: Invoice
) : () -> Unit {
    override fun invoke() = viewModel.update(StageInvoiceConfirmUpdate(invoice))
}
