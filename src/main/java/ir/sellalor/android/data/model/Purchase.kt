package ir.sellalor.android.data.model

import org.json.JSONObject

/** A registered purchase together with its raw codes. */
data class Purchase(
    val id: Long,
    val buyerName: String?,
    val buyerMobile: String?,
    val buyerDisplayName: String?,
    val quantity: Int,
    val codes: List<Int>,
    val description: String?,
    val sellerUserId: Long = 0,
    val sellerName: String?,
    val purchasedAt: String?,
    /** The raffle end number for this purchase. */
    val raffleEndNumber: Int = 0,
    /** Receipt header, footer and template. */
    val receiptHeader: String? = null,
    val receiptFooter: String? = null,
    val receiptTemplate: String? = null,
) {
    /** The number of digits in any code in this purchase (derived from its raffle end). */
    val codeDigits: Int get() = ir.sellalor.android.core.util.codeDigits(raffleEndNumber)

    companion object {
        // Absent numbers read as 0, matching the constructor defaults, so a missing
        // raffleEndNumber makes codeDigits derive from 0. A missing "codes" array gives an empty
        // list; quantity is read separately and never checked against codes.size.
        fun fromJson(o: JSONObject) = Purchase(
            id = o.optLong("id"),
            buyerName = o.str("buyerName"),
            buyerMobile = o.str("buyerMobile"),
            buyerDisplayName = o.str("buyerDisplayName"),
            quantity = o.optInt("quantity"),
            codes = o.optJSONArray("codes")?.intList() ?: emptyList(),
            description = o.str("description"),
            sellerUserId = o.optLong("sellerUserId"),
            sellerName = o.str("sellerName"),
            purchasedAt = o.str("purchasedAt"),
            raffleEndNumber = o.optInt("raffleEndNumber"),
            receiptHeader = o.str("receiptHeader"),
            receiptFooter = o.str("receiptFooter"),
            receiptTemplate = o.str("receiptTemplate"),
        )
    }
}
