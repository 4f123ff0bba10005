package ir.sellalor.android.ui.raffledetail

/** برای هر آیتم `null` برمی‌گرداند. */
object NullItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
