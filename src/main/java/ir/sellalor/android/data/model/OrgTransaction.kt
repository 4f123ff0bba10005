/*
 * Models an organisation-side card payment built from a JSON object. Its credit or debit direction
 * comes from the message body and is worked out again on every read. `amountFa` formats the amount
 * for display. `fromJson` copies each field and falls back to `TxStatus.Open` when the status
 * string matches no `wire` value.
 */
package ir.sellalor.android.data.model

import ir.sellalor.android.core.sms.TxDirection
import ir.sellalor.android.core.sms.detectTxDirection
import ir.sellalor.android.core.util.faNum
import org.json.JSONObject

/** Org-side card payment transaction. */
data class OrgTransaction(
    val id: Long,
    val senderNumber: String,
    val body: String,
    val amountRial: Long?,
    val receivedAt: String?,
    val status: TxStatus,
    val purchaseId: Long?,
    val purchaseSellerUserId: Long?,
    val processedByName: String?,
    val isBotPayment: Boolean = false,
    val cardId: Long? = null,
    val cardTitle: String? = null,
) {
    /**
     * This is not stored: it runs `detectTxDirection(body)` on each access, and `isDeposit` and
     * `isWithdrawal` each trigger a fresh detection.
     */
    val direction: TxDirection get() = detectTxDirection(body)
    val isDeposit: Boolean get() = direction == TxDirection.Credit
    val isWithdrawal: Boolean get() = direction == TxDirection.Debit

    /** Shown in tomans when the rial amount divides by 10, otherwise in rials. */
    fun amountFa(): String? = amountRial?.let {
        // For example, 125000 rials divides by 10, so it shows `faNum(12500)` with the first
        // suffix; 125005 shows `faNum(125005)` with the second suffix. A null amount gives null.
        if (it % 10L == 0L) "${faNum(it / 10L)} \u062a\u0648\u0645\u0627\u0646" else "${faNum(it)} \u0631\u06cc\u0627\u0644"
    }

    companion object {
        fun fromJson(o: JSONObject) = OrgTransaction(
            id = o.optLong("id"),
            senderNumber = o.optString("senderNumber"),
            body = o.optString("body"),
            amountRial = o.longOrNull("amountRial"),
            receivedAt = o.str("receivedAt"),
            status = TxStatus.entries.firstOrNull { it.wire == o.optString("status") } ?: TxStatus.Open,
            purchaseId = o.longOrNull("purchaseId"),
            purchaseSellerUserId = o.longOrNull("purchaseSellerUserId"),
            processedByName = o.str("processedByName"),
            isBotPayment = o.optBoolean("isBotPayment"),
            cardId = o.longOrNull("cardId"),
            cardTitle = o.str("cardTitle"),
        )
    }
}
