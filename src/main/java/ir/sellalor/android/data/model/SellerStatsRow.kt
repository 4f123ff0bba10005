/*
 * Parses one seller's sales summary from JSON, including a nested per-raffle breakdown that reuses
 * SellerRaffleStat.fromJson for each entry.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class SellerStatsRow(
    val sellerUserId: Long,
    val sellerName: String?,
    val sellerMobile: String?,
    val thisMonthSold: Int,
    val soldCount: Int,
    val purchaseCount: Int,
    val totalAmount: Long,
    val byRaffle: List<SellerRaffleStat>
) {
    companion object {
        /**
         * byRaffle skips array slots that are not JSON objects, so three slots with one string
         * give two stats. An absent array gives an empty list.
         */
        fun fromJson(o: JSONObject) = SellerStatsRow(
            sellerUserId = o.optLong("sellerUserId"),
            sellerName = o.str("sellerName"),
            sellerMobile = o.str("sellerMobile"),
            thisMonthSold = o.optInt("thisMonthSold"),
            soldCount = o.optInt("soldCount"),
            purchaseCount = o.optInt("purchaseCount"),
            totalAmount = o.optLong("totalAmount"),
            byRaffle = o.optJSONArray("byRaffle")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(SellerRaffleStat::fromJson) }
            } ?: emptyList()
        )
    }
}
