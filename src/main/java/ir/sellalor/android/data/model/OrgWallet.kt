/*
 * Holds an organisation wallet snapshot: coin balance, correction ticket count and an optional
 * support contact, read from JSON.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/** Org wallet snapshot. */
data class OrgWallet(
    val coinBalance: Long,
    val correctionTicketBalance: Int,
    val supportContact: String?,
) {
    companion object {
        /**
         * Missing or unparsable numeric keys become 0 through `optLong` and `optInt` instead of
         * throwing.
         */
        fun fromJson(o: JSONObject) = OrgWallet(
            coinBalance = o.optLong("coinBalance"),
            correctionTicketBalance = o.optInt("correctionTicketBalance"),
            supportContact = o.str("supportContact"),
        )
    }
}
