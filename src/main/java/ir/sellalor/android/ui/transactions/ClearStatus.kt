/*
 * Asks the server to clear all transactions of one status, toasts the outcome, and refreshes the
 * list only on success.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.TxStatus
import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.Toasts

/** Clears all transactions with `status`, then silent-refresh. */
suspend fun clearStatus(status: TxStatus, model: TransactionsViewModel) {
    val r = TransactionApi.clear(status.wire)
    // A null success message falls back to a fixed text; on failure the list is not refreshed.
    if (!r.isSuccess) Toasts.error(r.message) else { Toasts.success(r.message ?: "انجام شد"); model.silentRefresh() }
}
