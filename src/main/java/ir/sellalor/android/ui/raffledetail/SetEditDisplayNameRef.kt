/*
 * Forwards each display-name string it receives to the view model's setEditDisplayName.
 */
package ir.sellalor.android.ui.raffledetail

internal class SetEditDisplayNameRef(
    private val viewModel: PurchasesViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.setEditDisplayName(name)
    }
}
