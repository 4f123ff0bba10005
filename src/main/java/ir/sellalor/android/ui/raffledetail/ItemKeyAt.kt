package ir.sellalor.android.ui.raffledetail

/** کلید آیتمِ جایگاه index، از تابع key. */
class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * index must be inside items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
