package ir.sellalor.android.data.auth

/** حالت ورود کاربر: Unknown → LoggedIn/LoggedOut. */
sealed interface AuthState {
    /** هنوز نمی‌دانیم (اپ تازه بالا آمده). */
    data object Unknown : AuthState
    /** وارد نشده. */
    data object LoggedOut : AuthState
    /** وارد شده. */
    data class LoggedIn(val session: Session) : AuthState
}
