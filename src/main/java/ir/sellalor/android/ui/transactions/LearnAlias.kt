package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.transaction.TransactionApi
import ir.sellalor.android.ui.common.Toasts

/** Adds the sender number as an alias of the given card, then refreshes the cards. */
suspend fun learnAlias(cardId: Long, number: String, model: TransactionsViewModel) {
    val r = TransactionApi.cardAddAlias(cardId, number)
    // Only the card list is refreshed on success; transactions are not reloaded.
    if (!r.isSuccess) Toasts.error(r.message)
    else { Toasts.success("شماره به کارت شناسانده شد"); model.refreshCards() }
}
