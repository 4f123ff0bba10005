/*
 * Parses one page of the top-up queue from JSON. Each items element becomes a TopUpRequest, and
 * the per-state counters are read alongside.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * صفحهٔ صف واریزها — همان `items` + شمارنده‌های هر وضعیت و نیازمند اقدام.
 */
data class TopUpListPage(
    val items: List<TopUpRequest>,
    val totalCount: Int,
    val awaitingCount: Int,
    val creditedCount: Int,
    val expiredCount: Int,
    val cancelledCount: Int,
    val rejectedCount: Int,
    val attentionCount: Int,
) {
    companion object {
        /**
         * Absent counters read as 0 and absent items as an empty list. The counters are taken from
         * the response as sent, not counted from items.
         */
        fun fromJson(o: JSONObject) = TopUpListPage(
            items = o.optJSONArray("items")?.mapList(TopUpRequest::fromJson) ?: emptyList(),
            totalCount = o.optInt("totalCount"),
            awaitingCount = o.optInt("awaitingCount"),
            creditedCount = o.optInt("creditedCount"),
            expiredCount = o.optInt("expiredCount"),
            cancelledCount = o.optInt("cancelledCount"),
            rejectedCount = o.optInt("rejectedCount"),
            attentionCount = o.optInt("attentionCount"),
        )
    }
}
