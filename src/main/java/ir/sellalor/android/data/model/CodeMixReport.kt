package ir.sellalor.android.data.model

import org.json.JSONObject

/** Requested vs. actually assigned code mix, with an optional warning when they differ. */
data class CodeMixReport(
    val requestedUnique: Int,
    val requestedPair: Int,
    val requestedTriple: Int,
    val actualUnique: Int,
    val actualPair: Int,
    val actualTriple: Int,
    val isExact: Boolean,
    val warning: String?,
) {
    companion object {
        /**
         * Missing counts read as 0 and a missing isExact as false. Android's optString returns the
         * text "null" for a JSON null, hence the extra check on warning.
         */
        fun fromJson(o: JSONObject) = CodeMixReport(
            requestedUnique = o.optInt("requestedUnique"),
            requestedPair = o.optInt("requestedPair"),
            requestedTriple = o.optInt("requestedTriple"),
            actualUnique = o.optInt("actualUnique"),
            actualPair = o.optInt("actualPair"),
            actualTriple = o.optInt("actualTriple"),
            isExact = o.optBoolean("isExact"),
            // Blank or a literal "null" means no warning.
            warning = o.optString("warning").let { if (it.isBlank() || it == "null") null else it },
        )
    }
}
