/*
 * Turns one raffle code JSON object into an immutable value through fromJson, its only parser.
 * Status comes from a case-insensitive string match, and every other field is read directly by its
 * key.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * purchaseId defaults to null, so callers may build a code without it.
 */
data class RaffleCode(
    val id: Long,
    val number: Int,
    val isSold: Boolean,
    val status: CodeStatus,
    val buyerName: String?,
    val buyerMobile: String?,
    val buyerDisplayName: String?,
    val description: String?,
    val sellerUserId: Long?,
    val sellerName: String?,
    val soldAt: String?,
    val purchaseId: Long? = null,
) {
    companion object {
        /**
         * A missing id or number becomes 0 through optLong/optInt, and a missing isSold becomes
         * false. isSold is read from its own key and is not derived from status, so the two can
         * disagree; for example, "SOLD" lowercases to sold while isSold may still be false.
         */
        fun fromJson(o: JSONObject) = RaffleCode(
            id = o.optLong("id"),
            number = o.optInt("number"),
            isSold = o.optBoolean("isSold"),
            // Unknown or missing status strings fall back to Free.
            status = when (o.optString("status").lowercase()) {
                "sold" -> CodeStatus.Sold
                "reserved" -> CodeStatus.Reserved
                else -> CodeStatus.Free
            },
            buyerName = o.str("buyerName"),
            buyerMobile = o.str("buyerMobile"),
            buyerDisplayName = o.str("buyerDisplayName"),
            description = o.str("description"),
            sellerUserId = o.longOrNull("sellerUserId"),
            sellerName = o.str("sellerName"),
            soldAt = o.str("soldAt"),
            purchaseId = o.longOrNull("purchaseId"),
        )
    }
}
