/*
 * A no-argument callback that passes the captured card's id to the view model's switchCardFilter.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.OrgCard

internal class SwitchCardFilterAction(
    private val viewModel: TransactionsViewModel,
    private val card: OrgCard,
) : () -> Unit {
    override fun invoke() {
        viewModel.switchCardFilter(card.id)
    }
}
