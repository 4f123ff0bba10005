/*
 * Saves the prize form: reads its remembered fields, normalizes them, adds a new prize when none
 * is given or edits the existing one, then clears busy and either toasts success and calls onDone
 * or records the failure message.
 */
package ir.sellalor.android.ui.raffledetail

import androidx.compose.runtime.MutableState
import ir.sellalor.android.core.util.toEnDigits
import ir.sellalor.android.data.model.RafflePrize
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.ui.common.Toasts

suspend fun savePrizeRequest(prize: RafflePrize?, raffleId: Long, onDone: () -> Unit, amount: MutableState<String>, title: MutableState<String>, badge: MutableState<String>, isGrand: MutableState<Boolean>, busy: MutableState<Boolean>, error: MutableState<String>) {
    val amtStr = readPrizeFormAmount(amount).toEnDigits()
    // Blank or non-numeric amount text becomes 0, e.g. "" or "12a" gives 0L.
    val amt = amtStr.toLongOrNull() ?: 0L
    val t = readPrizeFormTitle(title).trim()
    // A blank badge is sent as null rather than an empty string.
    val b = readPrizeFormBadge(badge).takeIf { it.isNotBlank() }
    val grand = readPrizeFormIsGrand(isGrand)
    val result = if (prize == null) PrizeApi.addRafflePrize(raffleId, t, amt, b, grand)
    else PrizeApi.editRafflePrize(raffleId, prize.id, t, amt, b, grand)
    // Busy is cleared whatever the outcome of the request.
    setPrizeFormBusy(busy, false)
    if (result.isSuccess) { Toasts.success("ذخیره شد"); onDone() }
    else setPrizeFormError(error, result.message)
}

// The prize form's remembered fields, read and set by the save request.
fun readPrizeFormAmount(state: MutableState<String>): String = state.value
fun readPrizeFormTitle(state: MutableState<String>): String = state.value
fun readPrizeFormBadge(state: MutableState<String>): String = state.value
fun readPrizeFormIsGrand(state: MutableState<Boolean>): Boolean = state.value
fun setPrizeFormBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * A null failure message falls back to a fixed text.
 */
fun setPrizeFormError(state: MutableState<String>, value: String?) { state.value = value ?: "خطای شبکه" }
