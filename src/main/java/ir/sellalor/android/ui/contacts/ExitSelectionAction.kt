/*
 * Wraps the view model's exit-selection call as a no-argument callback.
 */
package ir.sellalor.android.ui.contacts

/** Leaves selection mode. */
class ExitSelectionAction(
    private val viewModel: ContactsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.exitSelection()
    }
}
