package ir.sellalor.android.data.auth

import ir.sellalor.android.data.model.AccountInfo
import ir.sellalor.android.data.model.Membership

/**
 * یک «نشست ورود»: account کاربر و membership اختیاری او.
 */
data class Session(val account: AccountInfo, val membership: Membership?) {
    /** هر membership یعنی کارکنان؛ نقش Owner در membership یعنی مالک. */
    val isStaff: Boolean get() = membership != null
    /**
     * Exact, case-sensitive match; with no membership this is false rather than an error.
     */
    val isOwner: Boolean get() = membership?.memberRole == "Owner"

    /** ادمین = داشتن مجوز ADMIN_PERMISSION در account. */
    val isAdmin: Boolean get() = ADMIN_PERMISSION in account.permissions

    companion object {
        const val ADMIN_PERMISSION = 10112
    }
}
