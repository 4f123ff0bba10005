/*
 * A callback that puts the given OrgTransaction into the held state, replacing whatever
 * transaction was stored there before.
 */
package ir.sellalor.android.ui.transactions

import androidx.compose.runtime.MutableState
import ir.sellalor.android.data.model.OrgTransaction

internal class EditAmountTxSetter(
    private val editAmountTxState: MutableState<OrgTransaction?>,
) : (OrgTransaction) -> Unit {
    override fun invoke(it: OrgTransaction) {
        editAmountTxState.value = it
    }
}
