/*
 * Platform settings read from a JSON object, where an absent or non-numeric count becomes 0
 * through optInt.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** Platform settings. */
data class PlatformSettings(
    val initialCoins: Int,
    val initialTickets: Int,
    val ticketBonusPercent: Int,
    val supportContact: String?,
) {
    companion object {
        /**
         * Only supportContact is nullable, and it is read with the str helper instead of an opt
         * getter.
         */
        fun fromJson(o: JSONObject) = PlatformSettings(
            o.optInt("initialCoins"),
            o.optInt("initialTickets"),
            o.optInt("ticketBonusPercent"),
            o.str("supportContact"),
        )
    }
}
