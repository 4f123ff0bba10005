/*
 * Maps one per-raffle sales entry from JSON into a SellerRaffleStat value.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class SellerRaffleStat(
    val raffleId: Long,
    val raffleName: String,
    val soldCount: Int,
    val purchaseCount: Int,
    val amount: Long
) {
    companion object {
        /**
         * Missing numeric keys read as 0 here, and a missing raffleName reads as an empty string.
         */
        fun fromJson(o: JSONObject) = SellerRaffleStat(
            raffleId = o.optLong("raffleId"),
            raffleName = o.optString("raffleName"),
            soldCount = o.optInt("soldCount"),
            purchaseCount = o.optInt("purchaseCount"),
            amount = o.optLong("amount")
        )
    }
}
