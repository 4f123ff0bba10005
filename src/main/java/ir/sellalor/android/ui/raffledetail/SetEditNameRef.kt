/*
 * Forwards each name string it receives to the view model's setEditName.
 */
package ir.sellalor.android.ui.raffledetail

internal class SetEditNameRef(
    private val viewModel: PurchasesViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.setEditName(name)
    }
}
