/*
 * Maps one JSON purchase object, as read by SnapshotBuyer.fromJson, into a purchase.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class SnapshotPurchase(
    val purchaseId: Long,
    val displayName: String?,
    val codes: List<Int>,
) {
    companion object {
        /**
         * A missing purchaseId reads as 0, and missing codes give an empty list.
         */
        fun fromJson(o: JSONObject) = SnapshotPurchase(
            purchaseId = o.optLong("purchaseId"),
            displayName = o.str("displayName"),
            codes = o.optJSONArray("codes")?.intList() ?: emptyList(),
        )
    }
}
