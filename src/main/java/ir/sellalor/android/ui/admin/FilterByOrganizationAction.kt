/*
 * No-argument callback that sets the view model's invoice filter to this invoice's organization
 * id.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

internal class FilterByOrganizationAction(
    private val viewModel: AdminBillingViewModel,
    private val invoice: Invoice
) : () -> Unit {
    override fun invoke() = viewModel.setInvoiceFilter(invoice.organizationId)
}
