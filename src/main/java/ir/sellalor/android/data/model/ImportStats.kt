/*
 * Holds import counts parsed from JSON; skipped reads key "skippedDuplicate", and absent keys give
 * 0.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class ImportStats(val added: Int, val skipped: Int, val invalid: Int) {
    companion object {
        fun fromJson(o: JSONObject) = ImportStats(
            o.optInt("added"), o.optInt("skippedDuplicate"), o.optInt("invalid"),
        )
    }
}
