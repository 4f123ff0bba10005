/*
 * Adapts an item-level content-type function to an index-based lookup over items.
 */
package ir.sellalor.android.ui.raffledetail

class PrizeItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
