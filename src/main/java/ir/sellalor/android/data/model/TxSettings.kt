/*
 * Parses transaction settings into an auto-approve flag and a list of numbers, each built by
 * TxNumber.fromJson.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** Transaction settings. */
data class TxSettings(val autoApprove: Boolean, val numbers: List<TxNumber>) {
    companion object {
        fun fromJson(o: JSONObject): TxSettings {
            val arr = o.optJSONArray("numbers")
            // Entries that are not objects are dropped, and a missing numbers array gives an empty
            // list.
            val nums = if (arr != null) (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(TxNumber::fromJson) } else emptyList()
            return TxSettings(o.optBoolean("autoApprove"), nums)
        }
    }
}
