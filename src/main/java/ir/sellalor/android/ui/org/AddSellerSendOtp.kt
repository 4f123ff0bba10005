/*
 * Makes the same invite-OTP request as addSellerRequestOtp, then clears busy. On success it also
 * sets otpSent to true before showing the toast.
 */
package ir.sellalor.android.ui.org

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.ui.common.Toasts

internal suspend fun addSellerSendOtp(
    mobile: MutableState<String>,
    busy: MutableState<Boolean>,
    otpSent: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val mobileValue = addSellerMobileValue(mobile)
    val result = OrgApi.requestMemberInviteOtp(mobileValue)
    setAddSellerBusy(busy, false)
    if (result.isSuccess) {
        setAddSellerOtpSent(otpSent, true)
        Toasts.success("کد تایید به موبایل اپراتور پیامک شد")
    } else {
        // On failure otpSent keeps its previous value, and only error changes.
        setAddSellerError(error, result.message)
    }
}
