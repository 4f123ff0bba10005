/*
 * Describes a plan's limits on active raffles, codes per raffle and sellers, plus its monthly
 * price and active flag, parsed from JSON by fromJson.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class Plan(
    val id: Long, val name: String, val maxActiveRaffles: Int,
    val maxCodesPerRaffle: Int, val maxSellers: Int, val monthlyPrice: Long, val isActive: Boolean
) {
    companion object {
        /**
         * Absent keys fall back to org.json defaults: 0 for the numbers, false for isActive and an
         * empty string for name.
         */
        fun fromJson(o: JSONObject) = Plan(
            id = o.optLong("id"), name = o.optString("name"),
            maxActiveRaffles = o.optInt("maxActiveRaffles"), maxCodesPerRaffle = o.optInt("maxCodesPerRaffle"),
            maxSellers = o.optInt("maxSellers"), monthlyPrice = o.optLong("monthlyPrice"),
            isActive = o.optBoolean("isActive")
        )
    }
}
