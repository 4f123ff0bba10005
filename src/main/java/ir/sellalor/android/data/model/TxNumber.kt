/*
 * Reads one number entry (id, number string, optional label) from JSON, and a missing id becomes
 * 0.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class TxNumber(val id: Long, val number: String, val label: String?) {
    companion object {
        fun fromJson(o: JSONObject) = TxNumber(o.optLong("id"), o.optString("number"), o.str("label"))
    }
}
