/*
 * Forwards each description string it receives to the view model's setEditDesc.
 */
package ir.sellalor.android.ui.raffledetail

internal class SetEditDescRef(
    private val viewModel: PurchasesViewModel,
) : (String) -> Unit {
    override fun invoke(desc: String) {
        viewModel.setEditDesc(desc)
    }
}
