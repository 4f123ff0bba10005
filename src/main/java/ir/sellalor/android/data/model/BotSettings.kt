/*
 * Holds a bot's settings as parsed from a JSON object. fromJson reads each key by name into the
 * matching field, and optional text and the reviewer id go through the str and longOrNull helpers.
 */
package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * Fields after reviewerName have defaults, so code building settings directly may leave them out;
 * fromJson sets every field itself.
 */
data class BotSettings(
    val autoBuyEnabled: Boolean,
    val hasBotToken: Boolean,
    val botUsername: String?,
    val botTitle: String?,
    val cardNumber: String?,
    val cardHolder: String?,
    val topUpSuggestions: String?,
    val reviewerUserId: Long?,
    val reviewerName: String?,
    val manualPaymentReview: Boolean = false,
    val topUpTtlMinutes: Int = 60,
    val paymentFooter: String? = null,
    val rejectFooter: String? = null,
) {
    companion object {
        /**
         * optBoolean turns a missing flag into false. topUpTtlMinutes falls back to 60, the same
         * as the constructor default, so JSON without that key still gives 60 minutes.
         */
        fun fromJson(o: JSONObject) = BotSettings(
            autoBuyEnabled = o.optBoolean("autoBuyEnabled"),
            hasBotToken = o.optBoolean("hasBotToken"),
            botUsername = o.str("botUsername"),
            botTitle = o.str("botTitle"),
            cardNumber = o.str("cardNumber"),
            cardHolder = o.str("cardHolder"),
            topUpSuggestions = o.str("topUpSuggestions"),
            reviewerUserId = o.longOrNull("reviewerUserId"),
            reviewerName = o.str("reviewerName"),
            manualPaymentReview = o.optBoolean("manualPaymentReview"),
            topUpTtlMinutes = o.optInt("topUpTtlMinutes", 60),
            paymentFooter = o.str("paymentFooter"),
            rejectFooter = o.str("rejectFooter"),
        )
    }
}
