/*
 * Pairs a transaction with one of four actions that need confirmation. Each Kind carries the
 * dialog title, body text and confirm-button label, so a confirmation dialog can be built from a
 * TxConfirm alone.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.OrgTransaction

/** درخواست تأیید یک عمل روی تراکنش. */
internal data class TxConfirm(
    val tx: OrgTransaction,
    val kind: TxConfirm.Kind,
) {

    /** نوع عمل نیازمند تأیید. */
    enum class Kind(val title: String, val message: String, val confirmLabel: String) {
        MarkDone(
            "انجام شد؟",
            "تراکنش به بخش «انجام\u200cشده» منتقل می\u200cشود.",
            "انجام شد",
        ),
        Reopen(
            "برگرداندن تراکنش؟",
            "تراکنش به بخش «انجام\u200cنشده» برمی\u200cگردد.",
            "برگردان",
        ),
        Reject(
            "رد تراکنش؟",
            "تراکنش رد می\u200cشود و از لیست خارج می\u200cشود.",
            "رد",
        ),
        /**
         * Unlike Reject, whose text only says the transaction leaves the list, this text warns
         * that deletion is permanent.
         */
        Delete(
            "حذف تراکنش؟",
            "این تراکنش برای همیشه حذف می\u200cشود و قابل بازیابی نیست.",
            "حذف",
        ),
    }
}
