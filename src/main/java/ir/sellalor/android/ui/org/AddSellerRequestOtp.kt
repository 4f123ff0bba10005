/*
 * Asks OrgApi again for a member-invite OTP for the mobile held in state, then clears busy.
 * Success shows a toast and failure copies the result message into error; otpSent is never touched
 * here.
 */
package ir.sellalor.android.ui.org

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.ui.common.Toasts

internal suspend fun addSellerRequestOtp(
    mobile: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val mobileValue = addSellerMobileValue(mobile)
    val result = OrgApi.requestMemberInviteOtp(mobileValue)
    setAddSellerBusy(busy, false)
    if (result.isSuccess) {
        Toasts.success("کد تایید دوباره ارسال شد")
    } else {
        setAddSellerError(error, result.message)
    }
}
