/*
 * Tabs of the billing screen in declaration order, each with its label.
 */
package ir.sellalor.android.ui.admin

enum class BillingTab(val label: String) { Packages("بسته\u200cهای سکه"), Purchases("خریدهای آنلاین"), Invoices("فاکتورها"), Settings("تنظیمات") }
