/*
 * Renders the purchase at a given index of a lazy list. It passes the shared raffle, phone-display
 * and viewer settings to PurchaseRow, and sends edit, cancel and receipt actions to the view model
 * for that purchase.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.sellalor.android.data.model.Purchase
import ir.sellalor.android.data.model.Raffle

internal class PurchaseItemContent(
    private val items: List<Purchase>,
    private val showFullPhone: Boolean,
    private val raffle: Raffle,
    private val offlineSnapshot: Boolean,
    private val isOwner: Boolean,
    private val currentUserId: Long,
    private val viewModel: PurchasesViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Management is allowed only when not showing an offline snapshot, and then only for the
        // owner or the purchase's seller; for example, with offlineSnapshot true even the owner
        // cannot manage.
        PurchaseRow(
            p = p,
            showFullPhone = showFullPhone,
            codeDigits = raffle.codeDigits,
            canManage = !offlineSnapshot && (isOwner || p.sellerUserId == currentUserId),
            onEdit = { viewModel.startEdit(p) },
            onCancel = { viewModel.startCancel(p) },
            onReceipt = {
                viewModel.setReceipt(p.toSellResult(raffle.name))
            },
        )
    }
}
