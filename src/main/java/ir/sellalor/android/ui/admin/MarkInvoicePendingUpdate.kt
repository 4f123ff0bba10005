package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

private class MarkInvoicePendingUpdate(private val invoice: Invoice) : (AdminBillingUiState) -> AdminBillingUiState {
    /**
     * markPaid = true sets this apart from ClearInvoicePendingUpdate, which stages false.
     */
    override fun invoke(state: AdminBillingUiState): AdminBillingUiState =
        state.copy(pendingInvoiceAction = InvoiceAction(invoice, markPaid = true))
}
