package ir.sellalor.android.data.model

/**
 * A chat message's render kind. **Unknown / null** maps to [Text].
 */
enum class BotChatKind(val wire: String) {
    Text("text"),
    Button("button"),
    Phone("phone"),
    Image("image"),
    System("system");

    companion object {
        /**
         * The match is case-sensitive, so null or "IMAGE" falls back to Text.
         */
        fun of(w: String?): BotChatKind = entries.firstOrNull { it.wire == w } ?: Text
    }
}
