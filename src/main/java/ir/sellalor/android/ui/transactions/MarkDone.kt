package ir.sellalor.android.ui.transactions

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.transaction.TransactionApi

/** Marks one transaction as done. */
suspend fun markDone(id: Long): ApiResult = TransactionApi.setStatus(id, "done")
