/*
 * Screen state; loading starts true, so the first render shows loading before any data arrives.
 */
package ir.sellalor.android.ui.purchases

import ir.sellalor.android.data.model.Purchase

internal data class MyPurchasesUiState(val list: List<Purchase> = emptyList(), val loading: Boolean = true)
