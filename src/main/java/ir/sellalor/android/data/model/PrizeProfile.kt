/*
 * Builds a named prize list from JSON by turning each entry of the items array into a
 * PrizeProfileItem.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** A named set of prize items. */
data class PrizeProfile(
    val id: Long,
    val name: String,
    val items: List<PrizeProfileItem>,
) {
    companion object {
        fun fromJson(o: JSONObject): PrizeProfile {
            val arr = o.optJSONArray("items")
            // A missing items array gives an empty list, and mapNotNull skips array entries that
            // are not JSON objects.
            val items = if (arr != null)
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { PrizeProfileItem.fromJson(it) } }
            else emptyList()
            return PrizeProfile(o.optLong("id"), o.optString("name"), items)
        }
    }
}
