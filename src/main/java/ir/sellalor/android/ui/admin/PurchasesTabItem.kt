package ir.sellalor.android.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.sellalor.android.data.model.CoinPurchase

/**
 * Builds the lazy-list item for index i, which must be valid in items. Only the card whose id
 * equals verifyingId is marked verifying.
 */
@Composable
internal fun PurchasesTabItem(
  items: List<CoinPurchase>,
  ui: AdminBillingUiState,
  viewModel: AdminBillingViewModel,
): @Composable LazyItemScope.(Int) -> Unit =
  { i ->
    val p = items[i]
    PurchaseCard(
      p = p,
      verifying = ui.verifyingId == p.id,
      anyVerifying = ui.verifyingId != null,
      onVerifyOk = { viewModel.verifyPurchase(p, think = true) },
      onVerifyReject = { viewModel.verifyPurchase(p, think = false) },
      onCredit = { viewModel.creditPurchaseDirect(p) },
    )
  }
