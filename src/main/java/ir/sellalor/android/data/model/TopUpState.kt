package ir.sellalor.android.data.model

/** وضعیت واریز با مقدار متنی wire؛ مقدار ناشناخته Awaiting می‌شود. */
enum class TopUpState(val wire: String) {
    Awaiting("awaiting"),
    Credited("credited"),
    Expired("expired"),
    Cancelled("cancelled"),
    Review("review"),
    Rejected("rejected");

    companion object {
        /**
         * Matching is exact and case-sensitive; a null value also falls back to Awaiting.
         */
        fun of(w: String?): TopUpState = entries.firstOrNull { it.wire == w } ?: Awaiting
    }
}
