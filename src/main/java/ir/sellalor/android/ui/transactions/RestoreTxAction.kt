/*
 * A no-argument callback that asks the view model to restore the captured transaction, passing
 * along the date of the captured day summary.
 */
package ir.sellalor.android.ui.transactions

import ir.sellalor.android.data.model.OrgTransaction
import ir.sellalor.android.data.model.TxDaySummary

internal class RestoreTxAction(
    private val viewModel: TransactionsViewModel,
    private val tx: OrgTransaction,
    private val daySummary: TxDaySummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.restore(tx, daySummary.date)
    }
}
