/*
 * Holds one buyer's statistics read from a JSON object, with nested win and purchase lists built
 * by the BuyerWin and BuyerPurchase parsers.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class BuyerStats(
    val userId: Long,
    val name: String?,
    val mobile: String?,
    val totalCodes: Int,
    val rafflesParticipated: Int,
    val winCount: Int,
    val wins: List<BuyerWin>,
    val purchases: List<BuyerPurchase>,
) {
    companion object {
        /**
         * Missing numeric keys become 0 through optLong and optInt, and a missing or non-array
         * wins or purchases key gives an empty list instead of failing. winCount is read as sent
         * and is never checked against wins.size.
         */
        fun fromJson(o: JSONObject) = BuyerStats(
            userId = o.optLong("userId"),
            name = o.str("name"),
            mobile = o.str("mobile"),
            totalCodes = o.optInt("totalCodes"),
            rafflesParticipated = o.optInt("rafflesParticipated"),
            winCount = o.optInt("winCount"),
            // Entries that are not JSON objects are skipped
            wins = o.optJSONArray("wins")?.let { arr ->
                List(arr.length()) { i -> arr.optJSONObject(i)?.let { BuyerWin.fromJson(it) } }.filterNotNull()
            } ?: emptyList(),
            purchases = o.optJSONArray("purchases")?.let { arr ->
                List(arr.length()) { i -> arr.optJSONObject(i)?.let { BuyerPurchase.fromJson(it) } }.filterNotNull()
            } ?: emptyList(),
        )
    }
}
