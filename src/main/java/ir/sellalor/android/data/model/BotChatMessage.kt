package ir.sellalor.android.data.model

import org.json.JSONObject

/**
 * A bot conversation message with its [direction] and render [kind]
 * (text / button / phone / image, or system).
 */
data class BotChatMessage(
    val id: Long,
    val direction: BotChatDirection,
    val kind: BotChatKind,
    val text: String?,
    val buttonId: String?,
    val createdAt: String?
) {
    companion object {
        /**
         * Direction and kind never fail to parse: unrecognised values become In and Text. A
         * missing id reads as 0.
         */
        fun fromJson(o: JSONObject) = BotChatMessage(
            id = o.optLong("id"),
            direction = BotChatDirection.of(o.str("direction")),
            kind = BotChatKind.of(o.str("kind")),
            text = o.str("text"),
            buttonId = o.str("buttonId"),
            createdAt = o.str("createdAt")
        )
    }
}
