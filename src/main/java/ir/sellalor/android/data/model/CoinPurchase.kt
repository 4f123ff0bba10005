/*
 * Turns one JSON object for a coin package purchase into an immutable CoinPurchase through
 * fromJson, which reads each field by its key.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class CoinPurchase(
    val id: Long,
    val purchaseNumber: String,
    val organizationId: Long,
    val organizationName: String?,
    val packageTitle: String,
    val coins: Int,
    val bonusTickets: Int,
    val amountToman: Long,
    val status: String,
    val gateway: String?,
    val refId: Long?,
    val creationDate: String?,
    val paidAt: String?,
) {
    companion object {
        /**
         * The non-null fields use org.json opt getters, so an absent key gives 0 for numbers or an
         * empty string for text instead of throwing; the nullable fields are read through str and
         * longOrNull.
         */
        fun fromJson(o: JSONObject) = CoinPurchase(
            id = o.optLong("id"),
            purchaseNumber = o.optString("purchaseNumber"),
            organizationId = o.optLong("organizationId"),
            organizationName = o.str("organizationName"),
            packageTitle = o.optString("packageTitle"),
            coins = o.optInt("coins"),
            bonusTickets = o.optInt("bonusTickets"),
            amountToman = o.optLong("amountToman"),
            status = o.optString("status"),
            gateway = o.str("gateway"),
            refId = o.longOrNull("refId"),
            creationDate = o.str("creationDate"),
            paidAt = o.str("paidAt"),
        )
    }
}
