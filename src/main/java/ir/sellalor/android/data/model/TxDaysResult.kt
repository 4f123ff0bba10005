/*
 * Parses a JSON result into per-day summaries through TxDaySummary.fromJson, plus pending, open
 * and done counts.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class TxDaysResult(
    val days: List<TxDaySummary>,
    val pendingCount: Int,
    val openCount: Int,
    val doneCount: Int,
) {
    companion object {
        /**
         * Absent counts read as 0, and absent days give an empty list.
         */
        fun fromJson(o: JSONObject) = TxDaysResult(
            days = o.optJSONArray("days")?.mapList(TxDaySummary::fromJson) ?: emptyList(),
            pendingCount = o.optInt("pendingCount"),
            openCount = o.optInt("openCount"),
            doneCount = o.optInt("doneCount"),
        )
    }
}
