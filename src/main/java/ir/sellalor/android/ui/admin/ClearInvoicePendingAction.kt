package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

private class ClearInvoicePendingAction(
    private val viewModel: AdminBillingViewModel,
    private val invoice: Invoice
) : () -> Unit {
    /**
     * Stages the opposite action, markPaid false, for the same invoice.
     */
    override fun invoke() = viewModel.update(ClearInvoicePendingUpdate(invoice))
}
