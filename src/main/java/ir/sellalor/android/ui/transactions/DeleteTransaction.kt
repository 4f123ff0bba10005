package ir.sellalor.android.ui.transactions

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.transaction.TransactionApi

/** Deletes one transaction. */
suspend fun deleteTransaction(id: Long): ApiResult = TransactionApi.delete(id)
