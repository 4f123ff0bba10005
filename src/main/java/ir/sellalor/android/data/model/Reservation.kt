package ir.sellalor.android.data.model

import org.json.JSONObject

data class Reservation(
    val reservationId:  Long,
    val reservedCodes:  List<Int>,
    val expiresAt:      String?,
    //Composition: digit-mix summary of the reserved codes; null when the server sends none.
    val composition:    CodeMixReport? = null
) {
    companion object {
        /**
         * A missing reservationId becomes 0 through optLong, and a missing reservedCodes array
         * yields an empty list rather than null.
         */
        fun fromJson(o: JSONObject) = Reservation(
            reservationId = o.optLong("reservationId"),
            reservedCodes = o.optJSONArray("reservedCodes")?.intList() ?: emptyList(),
            expiresAt     = o.str("expiresAt"),
            composition   = o.optJSONObject("composition")?.let { CodeMixReport.fromJson(it) }
        )
    }
}
