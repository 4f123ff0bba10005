package ir.sellalor.android.data.auth

import ir.sellalor.android.core.network.ApiClient
import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.core.notify.PushSync
import ir.sellalor.android.data.model.AccountInfo
import ir.sellalor.android.data.model.Membership
import ir.sellalor.android.data.org.WalletStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * مخزن وضعیت ورود.
 */
class AuthRepository(private val api: AuthApi) {
    private val _state = MutableStateFlow<AuthState>(AuthState.Unknown)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** نشست فعلی را از سرور بخوان و AuthState را set کن. */
    suspend fun restoreSession(): Boolean {
        // On Ok, accountJson is expected to be non-null; the !! below relies on that.
        val (me, accountJson) = api.accountJson()
        return when (me) {
            is AuthApi.MeState.Ok -> {
                val memJson = api.myMembershipJson()
                // Raw JSON is cached before parsing, so restoreOfflineSession can rebuild the same
                // Session without the network.
                SessionCache.save(accountJson!!, memJson)
                val session = Session(AccountInfo.fromJson(accountJson), memJson?.let { Membership.fromJson(it) })
                _state.value = AuthState.LoggedIn(session)
                true
            }
            AuthApi.MeState.Unauthorized -> {
                // Cookies and cache are both cleared so a later offline boot cannot restore a
                // rejected session.
                ApiClient.clearCookies()
                SessionCache.clear()
                _state.value = AuthState.LoggedOut
                true // پاسخ معتبر: کاربر لاگ‌اوت است
            }
            // State is left unchanged, whether Unknown or an earlier offline LoggedIn. False
            // separates this from a definite server answer.
            AuthApi.MeState.Unreachable -> false // سرور در دسترس نیست؛ کاربر را خارج نکن
        }
    }

    /**
     * آخرین نشست ذخیره‌شده (SessionCache) را restore کن. بازگشت true = نشستی در cache پیدا شد.
     */
    fun restoreOfflineSession(): Boolean {
        return SessionCache.load()?.let {
            _state.value = AuthState.LoggedIn(it); true
        } ?: false
    }

    /** درخواست کد OTP برای شماره؛ پاسخ ApiResult (ورود هنوز تکمیل نیست). */
    suspend fun requestOtp(mobile: String): ApiResult = api.requestOtp(mobile)

    /** تأیید کد OTP؛ در صورت موفقیت نشست را با restoreSession تازه می‌کند. */
    suspend fun verifyOtp(mobile: String, code: String): ApiResult {
        val result = api.verifyOtp(mobile, code)
        // The returned result reflects only the OTP check. If the account fetch is unreachable,
        // state stays as it was.
        if (result.isSuccess) restoreSession()
        return result
    }

    /** خروج: اول ثبت‌نامِ FCM را unregister کن، سپس logout سرور + پاک‌سازی کوکی‌ها و به‌روزرسانی state. */
    suspend fun logout() {
        // Runs before server logout and cookie clearing, while the session is still active.
        PushSync.unregister()
        api.logout()
        ApiClient.clearCookies()
        SessionCache.clear()
        WalletStore.clear()
        _state.value = AuthState.LoggedOut
    }
}
