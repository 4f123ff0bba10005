/*
 * Renders one lazy-list row: it looks up the organization at the given index and binds the card's
 * edit, toggle and invoices actions to the view model and the invoices callback.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ir.sellalor.android.data.model.Organization

internal class OrgItemContent(
    private val items: List<Organization>,
    private val viewModel: AdminOrgsViewModel,
    private val onOpenInvoices: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val org = items[index]
        OrgCard(
            organization = org,
            onEdit = { viewModel.update { it.copy(editOrg = org) } },
            onToggle = { viewModel.toggle(org) },
            onInvoices = { onOpenInvoices(org.id) },
        )
    }
}
