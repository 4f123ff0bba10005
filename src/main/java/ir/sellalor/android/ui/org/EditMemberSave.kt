/*
 * Saves a trimmed new name for an existing member, sent to OrgApi by member.id, then clears busy.
 * Success shows a toast and calls onDone, and failure puts the result message in error.
 */
package ir.sellalor.android.ui.org

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.Member
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.ui.common.Toasts

internal suspend fun editMemberSave(
    member: Member,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: () -> Unit
) {
    val nameValue = editMemberNameValue(name).trim()
    val result = OrgApi.updateMemberName(member.id, nameValue)
    setEditMemberBusy(busy, false)
    if (result.isSuccess) {
        Toasts.success("نام عضو به‌روزرسانی شد")
        onDone()
    } else {
        // Error is written only on this branch, so this function never clears a message left by an
        // earlier failed attempt.
        setEditMemberError(error, result.message)
    }
}
