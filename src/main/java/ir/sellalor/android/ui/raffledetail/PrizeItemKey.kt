/*
 * Turns an item-keyed function into an index-keyed one over items.
 */
package ir.sellalor.android.ui.raffledetail

class PrizeItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key.invoke(items[index])
}
