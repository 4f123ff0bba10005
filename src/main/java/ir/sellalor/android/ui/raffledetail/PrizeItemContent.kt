package ir.sellalor.android.ui.raffledetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.sellalor.android.data.model.RafflePrize

/**
 * Item content of the prizes list: renders a [PrizeCard] for the prize at the given index.
 */
public class PrizeItemContent(
  private val items: List<Any?>,
  private val pad: Int,
  private val viewModel: PrizesViewModel,
  private val ui: State<*>,
) {
  @Composable
  public fun invoke(scope: LazyItemScope, index: Int) {
      // Every item must be a RafflePrize and ui must hold a PrizesUiState, or these casts throw
      // ClassCastException.
      val p = items[index] as RafflePrize
      PrizeCard(p, pad, ui.value as PrizesUiState, viewModel)
  }
}
