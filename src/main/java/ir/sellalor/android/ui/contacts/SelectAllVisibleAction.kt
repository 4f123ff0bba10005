/*
 * Adapts viewModel.selectAllVisible to a no-argument function type usable as a callback.
 */
package ir.sellalor.android.ui.contacts

/** Selects every visible contact. */
class SelectAllVisibleAction(
    private val viewModel: ContactsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectAllVisible()
    }
}
