package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

internal class StageInvoiceCancelUpdate(private val invoice: Invoice) : (AdminBillingUiState) -> AdminBillingUiState {
    /**
     * A pending action is still set here, since confirm false is not null.
     */
    override fun invoke(state: AdminBillingUiState): AdminBillingUiState =
        state.copy(invoiceAction = InvoiceAction(invoice, confirm = false))
}
