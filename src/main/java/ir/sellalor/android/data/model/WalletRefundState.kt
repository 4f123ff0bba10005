package ir.sellalor.android.data.model

/** Refund lifecycle states; unknown wire values map to Pending. */
enum class WalletRefundState(val wire: String, val label: String) {
    Pending("pending", "در انتظار"), Done("done", "برگشت‌شده"), Rejected("rejected", "ردشده");

    companion object {
        /**
         * Exact, case-sensitive match; null or any unlisted value yields Pending.
         */
        fun of(w: String?) = entries.firstOrNull { it.wire == w } ?: Pending
    }
}
