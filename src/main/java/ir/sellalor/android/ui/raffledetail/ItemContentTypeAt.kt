package ir.sellalor.android.ui.raffledetail

/** نوع محتوای آیتمِ جایگاه index، از تابع contentType. */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws. A null content type is passed through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
