/*
 * Lists the data a printed column can show, each with a key, a default header title, a default
 * width weight and whether its cells are centred.
 */
package ir.sellalor.android.core.print

/** Which data a printed column shows. */
enum class PrintColumnId(
    val key: String,
    val defaultTitle: String,
    val defaultWeight: Float,
    val center: Boolean,
) {
    Code("code", "کد قرعه\u200cکشی", 1.0f, center = true),
    Name("name", "نام / نیت", 1.0f, center = false),
    Last4("last4", "۴ رقم آخر", 1.0f, center = true),
    Mobile("mobile", "شماره موبایل", 1.0f, center = false),
}
