/*
 * Maps one JSON day entry to its date, transaction count and a rial total that may be null.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class TxDaySummary(
    val date: String,
    val count: Int,
    val totalAmountRial: Long?,
) {
    companion object {
        /**
         * A missing count reads as 0.
         */
        fun fromJson(o: JSONObject) = TxDaySummary(
            date = o.optString("date"),
            count = o.optInt("count"),
            totalAmountRial = o.longOrNull("totalAmountRial"),
        )
    }
}
