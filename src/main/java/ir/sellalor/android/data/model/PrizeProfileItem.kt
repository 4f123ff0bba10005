/*
 * Converts one prize between JSON and a value object: fromJson reads rank, but toJson writes only
 * title, amount, badge and isGrand.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** One prize within a [PrizeProfile]. */
data class PrizeProfileItem(
    val rank: Int,
    val title: String,
    val amount: Long,
    val badge: String?,
    val isGrand: Boolean,
) {
    /**
     * A null badge is written as JSONObject.NULL so the key is kept, and since rank is left out,
     * reading this output back with fromJson gives rank 0.
     */
    fun toJson() = JSONObject()
        .put("title", title)
        .put("amount", amount)
        .put("badge", badge ?: JSONObject.NULL)
        .put("isGrand", isGrand)

    companion object {
        fun fromJson(o: JSONObject) = PrizeProfileItem(
            o.optInt("rank"), o.optString("title"), o.optLong("amount"),
            o.str("badge"), o.optBoolean("isGrand"),
        )
    }
}
