/*
 * Returns null as the content type for any item it is given.
 */
package ir.sellalor.android.ui.raffledetail

object PrizeItemNullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
