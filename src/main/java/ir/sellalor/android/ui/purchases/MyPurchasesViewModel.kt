/*
 * Fetches the purchase list from RaffleApi when created and on each load() call, and publishes the
 * result through a read-only StateFlow of MyPurchasesUiState.
 */
package ir.sellalor.android.ui.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.sellalor.android.data.raffle.RaffleApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ─── ViewModel ───────────────────────────────────────────────────────────────
internal class MyPurchasesViewModel(
    private val api: RaffleApi,
) : ViewModel() {
  private val _ui = MutableStateFlow(MyPurchasesUiState())

  val ui: StateFlow<MyPurchasesUiState> = _ui.asStateFlow()

  init {
    load()
  }

  fun load() {
    viewModelScope.launch {
      // copy keeps the previous list, so a reload shows loading over the old data.
      _ui.update { it.copy(loading = true) }
      // The list and the loading flag change in one update, so collectors never see the new list
      // while loading is still true.
      _ui.update { it.copy(list = api.myPurchases(), loading = false) }
    }
  }
}
