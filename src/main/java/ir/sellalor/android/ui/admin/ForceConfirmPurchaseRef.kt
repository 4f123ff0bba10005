/*
 * Lets forceConfirmPurchase be passed wherever a no-argument callback is expected.
 */
package ir.sellalor.android.ui.admin

/** Forwards to [AdminBillingViewModel.forceConfirmPurchase]. */
internal class ForceConfirmPurchaseRef(private val receiver: AdminBillingViewModel) : () -> Unit {
    override fun invoke() = receiver.forceConfirmPurchase()
}
