package ir.sellalor.android.ui.login

data class LoginUiState(
    val step: LoginStep = LoginStep.Phone,
    val mobile: String = "",
    val code: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isError: Boolean = false,
    /** ثانیه‌های باقی‌مانده برای ارسال مجدد کد */
    val resendSeconds: Int = 0,
) {
    /** شماره موبایل معتبر (طول ۱۱، شروع با ۰۹) */
    val mobileValid: Boolean get() = mobile.length == 11 && mobile.startsWith("09")
    /**
     * Checks length only: any four or more characters pass, digits or not.
     */
    val codeValid: Boolean get() = code.length >= 4
}
