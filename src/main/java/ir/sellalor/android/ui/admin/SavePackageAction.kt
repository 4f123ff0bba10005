/*
 * run must be called from a coroutine: it parses the text states, makes one AdminApi call, then
 * clears busy and either shows a toast and calls onDone or keeps the error message.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.data.model.CoinPackage
import ir.sellalor.android.ui.common.Toasts

/** Creates a new package, or edits [editing] when set, and reports the outcome. */
internal class SavePackageAction(
    private val editing: CoinPackage?,
    private val coins: Int,
    private val priceToman: Long,
    private val onDone: () -> Unit,
    private val compareAt: MutableState<String>,
    private val title: MutableState<String>,
    private val bonus: MutableState<String>,
    private val orgId: MutableState<Long?>,
    private val sortOrder: MutableState<String>,
    private val isActive: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        // Unparsable compare-at text becomes null, while bad bonus or sort text falls back to 0,
        // so "5a" gives 0; the title is trimmed.
        val compareVal = compareAt.value.toLongOrNull()
        val t = title.value.trim()
        val bonusVal = bonus.value.toIntOrNull() ?: 0
        val orgVal = orgId.value
        val sortVal = sortOrder.value.toIntOrNull() ?: 0
        // Only the edit call sends isActive, so the active flag is not passed when creating.
        val res = if (editing == null) {
            AdminApi.createPackage(
                title = t,
                coins = coins,
                priceToman = priceToman,
                compareAtPriceToman = compareVal,
                bonusTickets = bonusVal,
                organizationId = orgVal,
                sortOrder = sortVal,
            )
        } else {
            AdminApi.editPackage(
                id = editing.id,
                title = t,
                coins = coins,
                priceToman = priceToman,
                compareAtPriceToman = compareVal,
                bonusTickets = bonusVal,
                organizationId = orgVal,
                sortOrder = sortVal,
                isActive = isActive.value,
            )
        }
        // busy is cleared before the result is checked, so it drops on success and failure alike.
        busy.value = false
        if (res.isSuccess) {
            Toasts.success(
                if (editing == null) "بسته ایجاد شد" else "بسته به\u200cروزرسانی شد",
            )
            onDone()
        } else {
            // On failure onDone is not called, and the message is left in error.
            error.value = res.message
        }
    }
}
