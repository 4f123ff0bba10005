/*
 * Maps an invoice JSON object onto an immutable record.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

data class Invoice(
    val id: Long,
    val invoiceNumber: String,
    val organizationId: Long,
    val organizationName: String,
    val amountToman: Long,
    val coins: Int,
    val bonusTickets: Int,
    val status: String,
    val note: String?,
    val creationDate: String?,
    val paidAt: String?,
) {
    companion object {
        /**
         * Missing required fields take org.json defaults (0 or empty string), while note,
         * creationDate and paidAt go through str, so an absent, null or blank value becomes null.
         */
        fun fromJson(o: JSONObject) = Invoice(
            id = o.optLong("id"),
            invoiceNumber = o.optString("invoiceNumber"),
            organizationId = o.optLong("organizationId"),
            organizationName = o.optString("organizationName"),
            amountToman = o.optLong("amountToman"),
            coins = o.optInt("coins"),
            bonusTickets = o.optInt("bonusTickets"),
            status = o.optString("status"),
            note = o.str("note"),
            creationDate = o.str("creationDate"),
            paidAt = o.str("paidAt"),
        )
    }
}
