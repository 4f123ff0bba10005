/*
 * Models one wallet top-up request as an immutable data class, built from a single flat JSON
 * object by the companion's fromJson. The numeric and boolean fields read with JSONObject's opt
 * methods fall back to defaults instead of failing, so a missing id, amount, suffix or wallet id
 * becomes 0. A missing claimedPaid becomes false. The other optional fields go through helper
 * readers that return nullable values, and purchaseCodes falls back to an empty list. The derived
 * factorCodeDigits is recomputed on each read from whatever purchaseRaffleEndNumber fromJson
 * stored.
 */
package ir.sellalor.android.data.model

import ir.sellalor.android.core.util.codeDigits
import org.json.JSONObject

/**
 * A wallet top-up request together with its optional match, purchase and resolution fields.
 * fromJson reads every field from one flat JSON object.
 */
data class TopUpRequest(
    val id: Long,
    val state: TopUpState,
    val uniqueAmountRial: Long,
    val requestedRial: Long,
    val suffixRial: Int,
    val expireAt: String?,
    val createdAt: String?,
    val creditedAt: String?,
    val walletId: Long,
    val buyerName: String?,
    val buyerMobile: String?,
    val rubikaUserId: String?,
    val intentRaffleId: Long?,
    val intentRaffleName: String?,
    val intentQuantity: Int?,
    val matchedTransactionId: Long?,
    val transactionAmountRial: Long?,
    val transactionBody: String?,
    val purchaseId: Long?,
    val paymentTrackingCode: String?,
    val claimedPaid: Boolean,
    val claimedPaidAt: String?,
    val resolveNote: String?,
    val resolvedAt: String?,
    val resolvedByName: String?,
    val purchaseStatus: String?,
    val purchaseSoldAt: String?,
    val purchaseSoldAtIso: String?,
    val purchaseRaffleId: Long?,
    val purchaseRaffleName: String?,
    val purchaseBuyerName: String?,
    val purchaseBuyerMobile: String?,
    val purchaseQuantity: Int?,
    val purchaseCodes: List<Int>,
    val purchaseRaffleEndNumber: Int?,
    val purchaseDescription: String?,
    /** Receipt print layout. */
    val receiptHeader: String?,
    val receiptFooter: String?,
    val receiptTemplate: String?
) {
    /** Printed factor-code width, derived from the raffle's end number (missing counts as 0). */
    val factorCodeDigits: Int get() = codeDigits(purchaseRaffleEndNumber ?: 0)

    /**
     * Holds only the factory; it keeps no state, so fromJson can be called from any place in any
     * order.
     */
    companion object {
        // Fields read with optLong, optInt or optBoolean cannot tell absence from a real value.
        // For example, an object without walletId yields walletId 0, the same as an explicit 0.
        // Callers must not treat these fields as proof that the key was present.
        fun fromJson(o: JSONObject): TopUpRequest {
            // Arguments are named, so their order here does not have to match the constructor. If
            // purchaseCodes is absent or not a JSON array, optJSONArray gives null and the Elvis
            // operator substitutes emptyList(). The list is therefore never null. State is mapped
            // from its raw string by TopUpState.of.
            return TopUpRequest(
                id = o.optLong("id"),
                state = TopUpState.of(o.str("state")),
                uniqueAmountRial = o.optLong("uniqueAmountRial"),
                requestedRial = o.optLong("requestedRial"),
                suffixRial = o.optInt("suffixRial"),
                expireAt = o.str("expireAt"),
                createdAt = o.str("createdAt"),
                creditedAt = o.str("creditedAt"),
                walletId = o.optLong("walletId"),
                buyerName = o.str("buyerName"),
                buyerMobile = o.str("buyerMobile"),
                rubikaUserId = o.str("rubikaUserId"),
                intentRaffleId = o.longOrNull("intentRaffleId"),
                intentRaffleName = o.str("intentRaffleName"),
                intentQuantity = o.intOrNull("intentQuantity"),
                matchedTransactionId = o.longOrNull("matchedTransactionId"),
                transactionAmountRial = o.longOrNull("transactionAmountRial"),
                transactionBody = o.str("transactionBody"),
                purchaseId = o.longOrNull("purchaseId"),
                paymentTrackingCode = o.str("paymentTrackingCode"),
                claimedPaid = o.optBoolean("claimedPaid"),
                claimedPaidAt = o.str("claimedPaidAt"),
                resolveNote = o.str("resolveNote"),
                resolvedAt = o.str("resolvedAt"),
                resolvedByName = o.str("resolvedByName"),
                purchaseStatus = o.str("purchaseStatus"),
                purchaseSoldAt = o.str("purchaseSoldAt"),
                purchaseSoldAtIso = o.str("purchaseSoldAtIso"),
                purchaseRaffleId = o.longOrNull("purchaseRaffleId"),
                purchaseRaffleName = o.str("purchaseRaffleName"),
                purchaseBuyerName = o.str("purchaseBuyerName"),
                purchaseBuyerMobile = o.str("purchaseBuyerMobile"),
                purchaseQuantity = o.intOrNull("purchaseQuantity"),
                purchaseCodes = o.optJSONArray("purchaseCodes")?.intList() ?: emptyList(),
                purchaseRaffleEndNumber = o.intOrNull("purchaseRaffleEndNumber"),
                purchaseDescription = o.str("purchaseDescription"),
                receiptHeader = o.str("receiptHeader"),
                receiptFooter = o.str("receiptFooter"),
                receiptTemplate = o.str("receiptTemplate")
            )
        }
    }
}
