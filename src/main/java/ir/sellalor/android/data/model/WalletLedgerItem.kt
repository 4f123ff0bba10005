/*
 * Parses one wallet ledger entry from JSON: the amount and the balance after it in rial, a reason
 * resolved by LedgerReason.of, and optional reference, author, note and timestamp fields.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** Wallet ledger entry. */
data class WalletLedgerItem(
    val id: Long,
    val amountRial: Long,
    val reason: LedgerReason,
    val balanceAfterRial: Long,
    val refType: String?,
    val refId: Long?,
    val byUserName: String?,
    val note: String?,
    val createdAt: String?,
) {
    companion object {
        /**
         * id, amountRial and balanceAfterRial are read with optLong, so each becomes 0 when
         * absent.
         */
        fun fromJson(o: JSONObject): WalletLedgerItem = WalletLedgerItem(
            id = o.optLong("id"),
            amountRial = o.optLong("amountRial"),
            reason = LedgerReason.of(o.str("reason")),
            balanceAfterRial = o.optLong("balanceAfterRial"),
            refType = o.str("refType"),
            refId = o.longOrNull("refId"),
            byUserName = o.str("byUserName"),
            note = o.str("note"),
            createdAt = o.str("createdAt"),
        )
    }
}
