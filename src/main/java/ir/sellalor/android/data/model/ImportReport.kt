/*
 * Counts of added, duplicate and invalid items from an import, parsed from JSON.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class ImportReport(val added: Int, val duplicates: Int, val invalid: Int) {
    companion object {
        /**
         * Missing keys read as 0.
         */
        fun fromJson(o: JSONObject) = ImportReport(
            added = o.optInt("added"),
            duplicates = o.optInt("duplicates"),
            invalid = o.optInt("invalid"),
        )
    }
}
