/*
 * Sends the organization form to the admin API, choosing create when org is null and otherwise
 * editing that org's id. Form fields come in as MutableState, so submit reads their current values
 * when it runs and writes back the busy and error flags; onDone runs only after a successful
 * result.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.runtime.MutableState

import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.data.model.Organization
import ir.sellalor.android.ui.common.Toasts

internal class OrgFormSubmit(
    private val org: Organization?,
    private val name: MutableState<String>,
    private val slug: MutableState<String>,
    private val ownerMobile: MutableState<String>,
    private val ownerName: MutableState<String>,
    private val planId: MutableState<Long>,
    private val expire: MutableState<String>,
    private val isActive: MutableState<Boolean>,
    private val autoBuyFee: MutableState<String>,
    private val botEnabled: MutableState<Boolean>,
    private val lowCoinAlert: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onDone: () -> Unit,
) {
    suspend fun submit() {
        val result =
            if (org == null) {
                AdminApi.createOrganization(
                    name = name.value.trim(),
                    slug = slug.value.trim(),
                    ownerMobile = ownerMobile.value,
                    ownerName = ownerName.value.takeIf { it.isNotBlank() },
                    planId = planId.value,
                )
            } else {
                AdminApi.editOrganization(
                    id = org.id,
                    name = name.value.trim(),
                    planId = planId.value,
                    subscriptionExpireDate = expire.value.takeIf { it.isNotBlank() },
                    isActive = isActive.value,
                    autoBuyFeePerCode = autoBuyFee.value.toIntOrNull(),
                    botEnabled = botEnabled.value,
                    lowCoinAlertThreshold = (lowCoinAlert.value.ifBlank { "-1" }).toLongOrNull(),
                )
            }
        // busy is cleared on both success and failure, before the outcome is handled.
        busy.value = false
        if (result.isSuccess) {
            Toasts.success(if (org == null) "کسب‌وکار ایجاد شد" else "کسب‌وکار به‌روزرسانی شد")
            onDone()
        } else {
            // On failure the result's message goes into error; on success error is left unchanged.
            error.value = result.message
        }
    }
}
