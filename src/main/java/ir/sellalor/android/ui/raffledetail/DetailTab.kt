package ir.sellalor.android.ui.raffledetail

// Tabs of the raffle detail screen, each with its display label.
enum class DetailTab(val label: String) {
    /**
     * Reordering entries changes their ordinal values and the order of entries.
     */
    Codes("جدول کدها"),
    Purchases("خریدها"),
    Prizes("جوایز")
}
