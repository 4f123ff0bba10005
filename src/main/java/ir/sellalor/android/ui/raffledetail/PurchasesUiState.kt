package ir.sellalor.android.ui.raffledetail

import ir.sellalor.android.data.model.Purchase
import ir.sellalor.android.data.model.SellResult

/**
 * حالت صفحهٔ «خریداران» + دیالوگ‌های ادیت/رسید/لغو.
 * «ادیت» فقط موبایل/نام/نام‌نمایشی/شرح را نگه می‌دارد.
 */
data class PurchasesUiState(
  val list: List<Purchase> = emptyList(),
  val search: String = "",
  /** فیلد جستجو */
  val searchBy: String = "code",
  val loading: Boolean = true,

  // --- دیالوگ ادیت خریدار (فقط موبایل/نام/نام‌نمایشی/شرح) ---
  val editing: Purchase? = null,
  val editMobile: String = "",
  val editName: String = "",
  val editDisplayName: String = "",
  val editDesc: String = "",
  val editError: String? = null,

  // --- دیالوگ رسید ---
  val receipt: SellResult? = null,

  // --- دیالوگ تأیید لغو خرید ---
  val cancelling: Purchase? = null,

  // --- دیالوگ تأیید لغو در انتظار (سکه) ---
  val pendingCoinCancel: Purchase? = null,
  val pendingCoinCancelMsg: String? = null,
)
