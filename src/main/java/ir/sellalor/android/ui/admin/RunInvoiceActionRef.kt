/*
 * Lets runInvoiceAction be passed wherever a no-argument callback is expected, forwarding each
 * call.
 */
package ir.sellalor.android.ui.admin

/** Forwards to [AdminBillingViewModel.runInvoiceAction]. */
internal class RunInvoiceActionRef(private val receiver: AdminBillingViewModel) : () -> Unit {
    override fun invoke() = receiver.runInvoiceAction()
}
