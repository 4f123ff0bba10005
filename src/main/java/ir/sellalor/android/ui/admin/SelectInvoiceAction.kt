/*
 * Invoking this applies SelectInvoiceUpdate through the view model, making this invoice the
 * previewed one.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

internal class SelectInvoiceAction(
    private val viewModel: AdminBillingViewModel,
    private val invoice: Invoice
) : () -> Unit {
    override fun invoke() = viewModel.update(SelectInvoiceUpdate(invoice))
}
