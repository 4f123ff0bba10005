package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.transaction.TransactionApi

/** تنظیم کارت یک تراکنش. */
internal suspend fun setCard(id: Long, cardId: Long?) = TransactionApi.setCard(id, cardId)
