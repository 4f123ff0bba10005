package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.transaction.TransactionApi

/** اصلاح مبلغ یک تراکنش. */
internal suspend fun updateAmount(id: Long, amountRial: Long?) = TransactionApi.updateAmount(id, amountRial)
