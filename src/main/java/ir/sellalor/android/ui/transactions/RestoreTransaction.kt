/*
 * Restores a rejected transaction through the API. On success, it edits the locally held archive
 * state instead of refetching: it removes the transaction from that day's list and lowers the
 * day's count in the archive summary by one. On failure, it shows the server's message as an error
 * toast.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.Toasts
import kotlinx.coroutines.flow.update

/** بازیابی یک تراکنش ردشده و برداشتن آن از فهرست آرشیوِ آن روز. */
internal suspend fun TransactionsViewModel.restoreTransaction(tx: OrgTransaction, day: String) {
    val r = TransactionApi.restore(tx.id)
    if (r.isSuccess) {
        Toasts.success(r.message ?: "تراکنش بازیابی شد")
        _ui.update {
            val map = it.dayItems["archive"].orEmpty()
            val list = (map[day].orEmpty()).filterNot { it.id == tx.id }
            val items = map + (day to list)
            val days = it.days["archive"].orEmpty().map {
                // A day whose count was 1 falls to 0, and the filter below then drops it from the
                // archive day list.
                if (it.date == day) it.copy(count = it.count - 1) else it
            }.filter { it.count > 0 }
            it.copy(
                dayItems = it.dayItems + ("archive" to items),
                days = it.days + ("archive" to days),
            )
        }
    } else {
        Toasts.error(r.message)
    }
}
