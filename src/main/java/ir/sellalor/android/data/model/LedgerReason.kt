/*
 * Pairs each ledger reason's wire code with its Persian display label.
 */
package ir.sellalor.android.data.model

enum class LedgerReason(val wire: String, val label: String) {
    TopUp("topup", "شارژ کارت‌به‌کارت"),
    Purchase("purchase", "خرید کد"),
    Refund("refund", "برگشت وجه"),
    Manual("manual", "اصلاح دستی"),
    Other("?", "سایر");

    companion object {
        /**
         * Unknown or null codes fall back to Other.
         */
        fun of(w: String?) = entries.firstOrNull { it.wire == w } ?: Other
    }
}
