/*
 * Saves a code pattern through RaffleApi and reports the outcome as a toast.
 */
package ir.sellalor.android.ui.common

import androidx.compose.runtime.MutableState
import ir.sellalor.android.core.network.ApiResult
import ir.sellalor.android.data.model.CodePattern
import ir.sellalor.android.data.raffle.RaffleApi

suspend fun saveCodePattern(digits: Int, pattern: CodePattern, savingDigits: MutableState<Set<Int>>) {
    val result: ApiResult = RaffleApi.saveCodePattern(digits, pattern)
    // Runs for success and failure results alike, so the caller's in-progress marker for this
    // digit count clears.
    savingDigits.value = savingDigits.value - digits
    if (result.isSuccess) {
        Toasts.success(
            result.message
                ?: "الگوی پیش‌فرض ذخیره شد؛ دوره‌های قبلی تغییر نکردند"
        )
    } else {
        Toasts.error(result.message)
    }
}
