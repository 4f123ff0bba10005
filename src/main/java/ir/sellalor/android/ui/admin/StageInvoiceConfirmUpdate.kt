package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

internal class StageInvoiceConfirmUpdate(private val invoice: Invoice) : (AdminBillingUiState) -> AdminBillingUiState {
    /**
     * confirm = true sets this apart from StageInvoiceCancelUpdate, which stages false.
     */
    override fun invoke(state: AdminBillingUiState): AdminBillingUiState =
        state.copy(invoiceAction = InvoiceAction(invoice, confirm = true))
}
