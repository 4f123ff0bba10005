package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

internal class StageInvoiceCancelAction(
    private val viewModel: AdminBillingViewModel,
    private val invoice: Invoice
) : () -> Unit {
    /**
     * Stages the opposite action, confirm false, for the same invoice.
     */
    override fun invoke() = viewModel.update(StageInvoiceCancelUpdate(invoice))
}
