package ir.sellalor.android.ui.contacts

/** Passes the search text to the view model. */
class SetSearchAction(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    /**
     * The text is passed exactly as given, empty strings included.
     */
    override fun invoke(search: String) {
        viewModel.setSearch(search)
    }
}
