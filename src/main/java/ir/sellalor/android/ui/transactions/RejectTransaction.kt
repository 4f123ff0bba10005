package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.transaction.TransactionApi

/** رد کردن یک تراکنش. */
internal suspend fun rejectTransaction(id: Long) = TransactionApi.reject(id)
