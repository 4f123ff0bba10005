package ir.sellalor.android.data.model

import org.json.JSONObject

/** Org card. */
data class OrgCard(
    val id: Long,
    val cardNumber: String,
    val holder: String?,
    val label: String?,
    val isActive: Boolean,
    val aliases: List<String> = emptyList(),
) {
    /** The label, or the last four digits of the card number when there is no label. */
    val title: String get() = label ?: if (cardNumber.length > 4) "…${cardNumber.takeLast(4)}" else cardNumber

    companion object {
        /**
         * Missing id reads as 0 and missing isActive as true, so a card counts as active unless
         * the server says otherwise. An absent aliases array gives an empty list.
         */
        fun fromJson(o: JSONObject) = OrgCard(
            id = o.optLong("id"),
            cardNumber = o.optString("cardNumber"),
            holder = o.str("holder"),
            label = o.str("label"),
            isActive = o.optBoolean("isActive", true),
            aliases = o.optJSONArray("aliases")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
        )
    }
}
