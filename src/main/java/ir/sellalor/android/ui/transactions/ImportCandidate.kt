/*
 * Holds one message body with its parsed amount, direction, receipt time and inclusion flag.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.core.sms.TxDirection

internal data class ImportCandidate(
    val body: String,
    val amountRial: Long?,
    val direction: TxDirection,
    val receivedAt: Long?,
    val included: Boolean,
)
