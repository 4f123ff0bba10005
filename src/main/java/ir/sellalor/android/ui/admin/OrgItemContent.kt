package ir.sellalor.android.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ir.sellalor.android.data.model.Organization

/**
 * Renders one organization row by its index in items.
 */
private class OrgItemContent(
    private val items: List<Organization>,
    private val viewModel: AdminOrgsViewModel,
    private val onOpenInvoices: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val org = items[index]
        // Each callback captures this row's org, so edit, toggle and invoices act on the tapped
        // organization.
        OrgCard(
            org = org,
            onEdit = { viewModel.update { copy(editOrg = org) } },
            onToggle = { viewModel.toggle(org) },
            onInvoices = { onOpenInvoices(org.id) },
        )
    }
}
