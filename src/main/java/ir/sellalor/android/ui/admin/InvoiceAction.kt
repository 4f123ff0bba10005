/*
 * Pairs an invoice with the boolean confirm choice for an action.
 */
package ir.sellalor.android.ui.admin

import ir.sellalor.android.data.model.Invoice

data class InvoiceAction(val invoice: Invoice, val confirm: Boolean)
