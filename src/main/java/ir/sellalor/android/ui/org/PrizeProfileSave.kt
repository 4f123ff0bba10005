/*
 * Saves a prize profile through PrizeApi with the trimmed name and the given valid items, then
 * clears busy. Success shows a toast and calls onDone, and failure stores the result message in
 * error.
 */
package ir.sellalor.android.ui.org

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.PrizeProfile
import ir.sellalor.android.data.model.PrizeProfileItem
import ir.sellalor.android.data.prize.PrizeApi
import ir.sellalor.android.ui.common.Toasts

internal suspend fun prizeProfileSave(
    editing: PrizeProfile?,
    name: MutableState<String>,
    valid: List<PrizeProfileItem>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: () -> Unit
) {
    // A null editing selects createPrizeProfile; otherwise updatePrizeProfile is called with
    // editing.id.
    val result = if (editing == null) {
        PrizeApi.createPrizeProfile(prizeProfileNameValue(name).trim(), valid)
    } else {
        PrizeApi.updatePrizeProfile(editing.id, prizeProfileNameValue(name).trim(), valid)
    }
    setPrizeProfileBusy(busy, false)
    if (result.isSuccess) {
        Toasts.success("ذخیره شد")
        onDone()
    } else {
        setPrizeProfileError(error, result.message)
    }
}
