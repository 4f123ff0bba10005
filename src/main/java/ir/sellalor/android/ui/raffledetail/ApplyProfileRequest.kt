/*
 * Sends a prize-profile apply request for a raffle, clears the busy flag once it returns, then
 * either toasts success and calls onDone or stores the failure message.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.ui.common.Toasts

suspend fun applyProfileRequest(raffleId: Long, pid: Long, onDone: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String>) {
    val result = PrizeApi.applyPrizeProfile(raffleId, pid)
    setApplyProfileSheetBusy(busy, false)
    if (result.isSuccess) { Toasts.success("پروفایل جوایز اعمال شد"); onDone() }
    else setApplyProfileSheetError(error, result.message)
}

fun setApplyProfileSheetBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A null message is replaced by a fixed fallback text.
 */
fun setApplyProfileSheetError(state: MutableState<String>, value: String?) { state.value = value ?: "خطای شبکه" }
