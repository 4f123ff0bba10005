/*
 * Represents one purchase of raffle codes read from a JSON object, plus the digit count used to
 * show those codes.
 */
package ir.sellalor.android.data.model

import ir.sellalor.android.core.util.codeDigits
import org.json.JSONObject

/**
 * codeDigits has no backing field, so every read recomputes it from raffleEndNumber, which is 0 if
 * not given.
 */
data class BuyerPurchase(
    val purchaseId: Long?,
    val raffleId: Long,
    val raffleName: String,
    val buyerDisplayName: String?,
    val codes: List<Int>,
    val purchasedAt: String?,
    val raffleEndNumber: Int = 0,
) {
    /** Number of digits used to show this raffle's codes. */
    val codeDigits: Int
        get() = codeDigits(raffleEndNumber)

    companion object {
        // A missing raffleName becomes an empty string via optString, and a missing or non-array
        // codes value gives an empty list.
        fun fromJson(o: JSONObject) = BuyerPurchase(
            purchaseId = o.longOrNull("purchaseId"),
            raffleId = o.optLong("raffleId"),
            raffleName = o.optString("raffleName"),
            buyerDisplayName = o.str("buyerDisplayName"),
            codes = o.optJSONArray("codes")?.intList() ?: emptyList(),
            purchasedAt = o.str("purchasedAt"),
            raffleEndNumber = o.optInt("raffleEndNumber"),
        )
    }
}
