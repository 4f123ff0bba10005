package ir.sellalor.android.data.model

import ir.sellalor.android.core.util.codeDigits
import org.json.JSONObject

/** A single prize won by the buyer. */
data class BuyerWin(
    val raffleId: Long,
    val raffleName: String,
    val rank: Int,
    val prizeTitle: String,
    val amount: Long,
    val codeNumber: Int,
    val isGrand: Boolean,
    val drawnAt: String?,
    /** Raffle's end number; 0 if unknown. */
    val raffleEndNumber: Int = 0,
) {
    /** Ticket-code digit count for this win, derived from the raffle's end number. */
    val codeDigits: Int get() = codeDigits(raffleEndNumber)

    companion object {
        // The opt* getters turn missing numeric or boolean keys into 0 or false, so an absent
        // raffleEndNumber becomes the documented 0 for unknown.
        fun fromJson(o: JSONObject) = BuyerWin(
            raffleId = o.optLong("raffleId"),
            raffleName = o.optString("raffleName"),
            rank = o.optInt("rank"),
            prizeTitle = o.optString("prizeTitle"),
            amount = o.optLong("amount"),
            codeNumber = o.optInt("codeNumber"),
            isGrand = o.optBoolean("isGrand"),
            drawnAt = o.str("drawnAt"),
            raffleEndNumber = o.optInt("raffleEndNumber"),
        )
    }
}
