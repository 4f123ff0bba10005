/*
 * Ways to show a contact's name, each with a label and wire code.
 */
package ir.sellalor.android.ui.contacts

enum class ContactNameMode(val label: String, val wire: String) {
    PhoneName("نام در گوشی", "phone"), Last4("۴ رقم آخر", "last4"), Last5("۵ رقم آخر", "last5")
}
