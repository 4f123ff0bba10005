/*
 * Maps a JSON object to a buyer snapshot and hands each element of its purchases array to
 * SnapshotPurchase.fromJson.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class SnapshotBuyer(
    val buyerId: Long?,
    val name: String?,
    val mobile: String?,
    val orgWinCount: Int?,
    val purchases: List<SnapshotPurchase>,
) {
    companion object {
        /**
         * A missing or non-array purchases field gives an empty list, not null.
         */
        fun fromJson(o: JSONObject) = SnapshotBuyer(
            buyerId = o.longOrNull("buyerId"),
            name = o.str("name"),
            mobile = o.str("mobile"),
            orgWinCount = o.intOrNull("orgWinCount"),
            purchases = o.optJSONArray("purchases")?.mapList { SnapshotPurchase.fromJson(it) } ?: emptyList(),
        )
    }
}
