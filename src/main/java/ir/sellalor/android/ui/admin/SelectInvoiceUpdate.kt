package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

internal class SelectInvoiceUpdate(private val invoice: Invoice) : (AdminBillingUiState) -> AdminBillingUiState {
    /**
     * Copies the state and changes only previewInvoice. Other fields are kept.
     */
    override fun invoke(state: AdminBillingUiState): AdminBillingUiState =
        state.copy(previewInvoice = invoice)
}
