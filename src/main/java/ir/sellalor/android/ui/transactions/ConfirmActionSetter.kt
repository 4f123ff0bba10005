/*
 * A callback that stores each TxConfirm it receives in the held state, replacing any earlier
 * value.
 */
package ir.sellalor.android.ui.transactions

import androidx.compose.runtime.MutableState

internal class ConfirmActionSetter(
    private val confirmActionState: MutableState<TxConfirm?>,
) : (TxConfirm) -> Unit {
    override fun invoke(it: TxConfirm) {
        confirmActionState.value = it
    }
}
