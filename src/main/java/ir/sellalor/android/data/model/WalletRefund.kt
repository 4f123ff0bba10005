/*
 * Builds a WalletRefund from a refund JSON object, reading each field by key and turning the state
 * string into a WalletRefundState.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** Wallet refund record. */
data class WalletRefund(
    val id: Long,
    val walletId: Long,
    val buyerName: String?,
    val buyerMobile: String?,
    val amountRial: Long,
    val state: WalletRefundState,
    val note: String?,
    val createdAt: String?,
) {
    companion object {
        /**
         * Missing id, walletId or amountRial keys become 0 through optLong, and a state string
         * matching no wire value becomes Pending.
         */
        fun fromJson(o: JSONObject) = WalletRefund(
            id = o.optLong("id"),
            walletId = o.optLong("walletId"),
            buyerName = o.str("buyerName"),
            buyerMobile = o.str("buyerMobile"),
            amountRial = o.optLong("amountRial"),
            state = WalletRefundState.of(o.str("state")),
            note = o.str("note"),
            createdAt = o.str("createdAt"),
        )
    }
}
