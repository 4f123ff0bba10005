package ir.sellalor.android.ui.raffledetail

// wire: value sent to the server for this filter; null means no filtering
enum class CodeFilter(val wire: String?, val label: String) {
    /**
     * label is the text shown to the user; only All has no wire value.
     */
    All(null, "همه"),
    Free("free", "آزاد"),
    Reserved("reserved", "در حال رزرو"),
    Sold("sold", "فروخته"),
}
