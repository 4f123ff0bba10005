package ir.sellalor.android.ui.raffles

/** Status filter applied to the raffle list. */
enum class RaffleViewMode(val wire: String, val label: String) {
    /**
     * wire is the filter value; label is the display text.
     */
    Active("active", "فعال"),
    Archived("archived", "آرشیو"),
    Deleted("deleted", "حذف\u200cشده"),
}
