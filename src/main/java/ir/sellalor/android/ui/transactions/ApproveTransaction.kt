package ir.sellalor.android.ui.transactions

import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.transaction.TransactionApi

/** Approves one transaction. */
suspend fun approveTransaction(id: Long): ApiResult = TransactionApi.approve(id)
