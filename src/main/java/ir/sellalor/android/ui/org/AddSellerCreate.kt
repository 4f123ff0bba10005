/*
 * Submits a new seller from Compose state: the mobile, the trimmed name and the OTP code are read
 * through the addSeller value helpers and passed to OrgApi.addSeller. The result then drives the
 * UI: busy is cleared, success shows a toast and calls onDone, and failure stores the result
 * message in error.
 */
package ir.sellalor.android.ui.org

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.ui.common.Toasts

internal suspend fun addSellerCreate(
    mobile: MutableState<String>,
    name: MutableState<String>,
    otpCode: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: () -> Unit
) {
    val mobileValue = addSellerMobileValue(mobile)
    val nameValue = addSellerNameValue(name).trim()
    val otpValue = addSellerOtpValue(otpCode)
    val result = OrgApi.addSeller(
        mobile = mobileValue,
        name = nameValue,
        otpCode = otpValue
    )
    // This runs once the call has returned, so busy is reset whether the result succeeded or
    // failed.
    setAddSellerBusy(busy, false)
    if (result.isSuccess) {
        Toasts.success("اپراتور اضافه شد")
        onDone()
    } else {
        setAddSellerError(error, result.message)
    }
}
