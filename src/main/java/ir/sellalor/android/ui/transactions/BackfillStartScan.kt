/*
 * Captures the five arguments startScan needs and implements () -> Unit, so the call can be passed
 * along as a plain no-argument callback and run later.
 */
package ir.sellalor.android.ui.transactions

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Deferred call to startScan with the sheet's captured state. */
internal class BackfillStartScan(
    private val threshold: Long?,
    private val context: Context,
    private val viewModel: TransactionsViewModel,
    private val readSmsPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingScan: MutableState<Long?>,
) : () -> Unit {
    /**
     * Each call forwards the captured values unchanged, so repeated invocations repeat the
     * identical startScan call.
     */
    override fun invoke() {
        startScan(threshold, context, viewModel, readSmsPermission, pendingScan)
    }
}
