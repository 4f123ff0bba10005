/*
 * Creates an invoice through the admin API from form state and clears the busy flag, then either
 * toasts success and calls onDone or stores the failure message.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.runtime.MutableState

import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.ui.common.Toasts

internal suspend fun submitInvoice(
    amountToman: Long,
    coins: Int,
    onDone: () -> Unit,
    orgIdState: MutableState<Long?>,
    bonus: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val orgId = orgIdState.value
    // Non-numeric bonus text is sent as null, as is a note that is blank after trimming.
    val result = AdminApi.createInvoice(
        organizationId = orgId!!,
        amountToman = amountToman,
        coins = coins,
        bonusTickets = bonus.value.toIntOrNull(),
        note = note.value.trim().ifBlank { null },
    )
    busy.value = false
    if (result.isSuccess) {
        Toasts.success("فاکتور صادر شد")
        onDone()
    } else error.value = result.message
}
