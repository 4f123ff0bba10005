/*
 * Parses four text fields into platform billing settings, posts them through the admin API, clears
 * the busy flag whatever the outcome, then either updates the view model's settings or stores the
 * failure message.
 */
package ir.sellalor.android.ui.admin

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.admin.AdminApi
import ir.sellalor.android.data.model.PlatformSettings
import ir.sellalor.android.ui.common.Toasts

// Sends the edited billing settings and, on success, mirrors them into the UI state.
internal suspend fun saveBillingSettings(
  viewModel: AdminBillingViewModel,
  initialCoins: MutableState<String>,
  initialTickets: MutableState<String>,
  bonusPercent: MutableState<String>,
  support: MutableState<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // Numbers that fail to parse fall back to 0, so "12a" or an empty field saves as 0, and blank
  // support text becomes null.
  val newSettings = PlatformSettings(
    initialCoins.value.toIntOrNull() ?: 0,
    initialTickets.value.toIntOrNull() ?: 0,
    bonusPercent.value.toIntOrNull() ?: 0,
    support.value.trim().ifBlank { null },
  )
  val res = AdminApi.updateBillingSettings(newSettings)
  busy.value = false
  if (res.isSuccess) {
    Toasts.success("تنظیمات ذخیره شد")
    viewModel.update {
      copy(
        settings = PlatformSettings(
          initialCoins.value.toIntOrNull() ?: 0,
          initialTickets.value.toIntOrNull() ?: 0,
          bonusPercent.value.toIntOrNull() ?: 0,
          support.value.trim().ifBlank { null },
        ),
      )
    }
  } else {
    // Only failures write error, so an earlier message stays after a success.
    error.value = res.message
  }
}
