/*
 * Turns one prize JSON object into a value that holds the prize and its winner details. fromJson
 * reads each key directly, and the winner fields stay nullable.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class RafflePrize(
    val id: Long,
    val rank: Int,
    val title: String,
    val amount: Long,
    val badge: String?,
    val isGrand: Boolean,
    val isDrawn: Boolean,
    val winnerNumber: Int?,
    val winnerBuyerId: Long?,
    val winnerName: String?,
    val winnerDisplayName: String?,
    val winnerMobile: String?,
    val winnerCodeCount: Int?,
    val winnerCodes: List<Int>?,
    val winnerOrgWinCount: Int?,
    val drawnAt: String?,
) {
    companion object {
        /**
         * Because title uses optString, it is never null, unlike badge. winnerCodes stays null
         * when the key is absent or is not an array, and only an actual array is converted through
         * intList. Amount is read as a Long, and a missing amount becomes 0.
         */
        fun fromJson(o: JSONObject) = RafflePrize(
            id = o.optLong("id"),
            rank = o.optInt("rank"),
            title = o.optString("title"),
            amount = o.optLong("amount"),
            badge = o.str("badge"),
            isGrand = o.optBoolean("isGrand"),
            isDrawn = o.optBoolean("isDrawn"),
            winnerNumber = o.intOrNull("winnerNumber"),
            winnerBuyerId = o.longOrNull("winnerBuyerId"),
            winnerName = o.str("winnerName"),
            winnerDisplayName = o.str("winnerDisplayName"),
            winnerMobile = o.str("winnerMobile"),
            winnerCodeCount = o.intOrNull("winnerCodeCount"),
            winnerCodes = o.optJSONArray("winnerCodes")?.let { arr -> arr.intList() },
            winnerOrgWinCount = o.intOrNull("winnerOrgWinCount"),
            drawnAt = o.str("drawnAt"),
        )
    }
}
