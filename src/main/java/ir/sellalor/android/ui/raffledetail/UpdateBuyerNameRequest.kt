package ir.sellalor.android.ui.raffledetail

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.ui.common.Toasts

suspend fun updateBuyerNameRequest(uid: Long?, onDone: () -> Unit, name: MutableState<String>, busy: MutableState<Boolean>, error: MutableState<String>) {
    // Callers must pass a non-null uid; a null uid throws NullPointerException before any request
    // is sent.
    // Surrounding whitespace is dropped from the name before sending.
    val result = PrizeApi.updateBuyerName(uid!!, readEditBuyerName(name).trim())
    setEditBuyerBusy(busy, false)
    if (result.isSuccess) { Toasts.success("نام مخاطب به\u200cروزرسانی شد"); onDone() }
    else setEditBuyerError(error, result.message)
}

fun readEditBuyerName(state: MutableState<String>): String = state.value
fun setEditBuyerBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setEditBuyerError(state: MutableState<String>, value: String?) { state.value = value ?: "خطای شبکه" }
