package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.Toasts

/**
 * Creates a manual transaction; a blank sender or note is sent as null.
 * On success [onDone] runs, then silent-refresh.
 */
suspend fun createManualTransaction(
    sender: String?,
    amountRial: Long?,
    note: String?,
    cardId: Long?,
    onDone: () -> Unit,
    model: TransactionsViewModel,
) {
    // Whitespace-only input also becomes null: "  " trims to empty and is dropped.
    val s = sender?.trim()?.takeIf { it.isNotEmpty() }
    val n = note?.trim()?.takeIf { it.isNotEmpty() }
    val r = TransactionApi.createManual(s, amountRial, n, cardId)
    // onDone and the refresh run only on success.
    if (!r.isSuccess) Toasts.error(r.message)
    else { Toasts.success("تراکنش اضافه شد"); onDone(); model.silentRefresh() }
}
