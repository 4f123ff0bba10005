package ir.sellalor.android.ui.admin

import androidx.compose.runtime.MutableState

import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.ui.common.Toasts

internal suspend fun submitInvoice(
    amountToman: Long,
    coins: Int,
    onDone: () -> Unit,
    orgIdDelegate: MutableState<Long?>,
    bonusDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    // Must be non-null here, because the !! below throws otherwise.
    val orgId = orgIdDelegate.value
    // A bonus that is not a whole number, such as "2.5" or blank, is sent as null. A blank note
    // also becomes null.
    val result = AdminApi.createInvoice(
        organizationId = orgId!!,
        amountToman = amountToman,
        coins = coins,
        bonusTickets = bonusDelegate.value.toIntOrNull(),
        note = noteDelegate.value.trim().ifBlank { null },
    )
    busyDelegate.value = false
    if (result.isSuccess) {
        Toasts.success("فاکتور صادر شد")
        onDone()
    } else errorDelegate.value = result.message
}
