package ir.sellalor.android.data.model

/**
 * Who produced a [BotChatMessage]. An **unknown** direction maps to [In].
 */
enum class BotChatDirection(val wire: String) {
    In("in"),
    Out("out");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or "OUT" falls back to In.
         */
        fun of(w: String?): BotChatDirection = entries.firstOrNull { it.wire == w } ?: In
    }
}
