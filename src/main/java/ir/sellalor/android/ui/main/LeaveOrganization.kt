/*
 * Asks OrgApi to leave the organization, shows a toast for either outcome, and returns early on
 * failure.
 */
package ir.sellalor.android.ui.main

import ir.sellalor.android.data.auth.AuthRepository
import ir.sellalor.android.data.org.OrgApi
import ir.sellalor.android.ui.common.Toasts

suspend fun leaveOrganization(authRepository: AuthRepository) {
    val result = OrgApi.leaveOrganization()
    if (!result.isSuccess) {
        Toasts.error(result.message)
        return
    }
    Toasts.success("از کسب‌وکار خارج شدید")
    // Reached only after success, so a failed request leaves the session untouched.
    authRepository.restoreSession()
}
