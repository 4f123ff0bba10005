/*
 * Maps one buyer wallet JSON object to an immutable record. Numeric and boolean fields use opt
 * reads, which fall back to 0 or false when a key is missing.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class BuyerWallet(
    val id: Long,
    val rubikaUserId: String,
    val displayName: String?,
    val mobile: String?,
    val balanceRial: Long,
    val expiredStrikes: Int,
    val isSuspended: Boolean,
    val suspendedUntil: String?,
    val activeRequests: Int,
    val createdAt: String?,
) {
    companion object {
        /**
         * rubikaUserId is read with optString, so it stays non-null even when the key is absent.
         * suspendedUntil is read apart from isSuspended, and nothing here keeps the two
         * consistent.
         */
        fun fromJson(o: JSONObject) = BuyerWallet(
            id = o.optLong("id"),
            rubikaUserId = o.optString("rubikaUserId"),
            displayName = o.str("displayName"),
            mobile = o.str("mobile"),
            balanceRial = o.optLong("balanceRial"),
            expiredStrikes = o.optInt("expiredStrikes"),
            isSuspended = o.optBoolean("isSuspended"),
            suspendedUntil = o.str("suspendedUntil"),
            activeRequests = o.optInt("activeRequests"),
            createdAt = o.str("createdAt"),
        )
    }
}
