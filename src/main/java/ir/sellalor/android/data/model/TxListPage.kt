/*
 * Builds one page of transactions plus per-status counts from a JSON object: fromJson maps each
 * item through OrgTransaction.fromJson and reads the other fields with defaults.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** Paginated transaction list response. */
data class TxListPage(
    val items: List<OrgTransaction>,
    val totalCount: Int,
    val pageIndex: Int,
    val pendingCount: Int,
    val openCount: Int,
    val doneCount: Int,
    val hasMore: Boolean,
) {
    companion object {
        fun fromJson(o: JSONObject): TxListPage {
            val arr = o.optJSONArray("items")
            // Array entries that are not JSON objects are skipped, and a missing items array
            // yields an empty list.
            val items = if (arr != null) (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(OrgTransaction::fromJson) } else emptyList()
            // Missing counts default to 0, hasMore defaults to false, and pageIndex defaults to 1.
            return TxListPage(
                items = items,
                totalCount = o.optInt("totalCount"),
                pageIndex = o.optInt("pageIndex", 1),
                pendingCount = o.optInt("pendingCount"),
                openCount = o.optInt("openCount"),
                doneCount = o.optInt("doneCount"),
                hasMore = o.optBoolean("hasMore"),
            )
        }
    }
}
