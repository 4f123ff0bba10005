package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

private class ClearInvoicePendingUpdate(private val invoice: Invoice) : (AdminBillingUiState) -> AdminBillingUiState {
    /**
     * A pending action is still set here, since markPaid false is not null.
     */
    override fun invoke(state: AdminBillingUiState): AdminBillingUiState =
        state.copy(pendingInvoiceAction = InvoiceAction(invoice, markPaid = false))
}
