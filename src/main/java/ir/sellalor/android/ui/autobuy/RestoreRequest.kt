/*
 * Callback that restores one captured request through the view model when invoked.
 */
package ir.sellalor.android.ui.autobuy

import ir.sellalor.android.data.model.TopUpRequest

/** Restores [req]. */
internal class RestoreRequest(private val vm: AutoBuyViewModel, private val req: TopUpRequest) : () -> Unit {
    override fun invoke() {
        vm.restoreRequest(req)
    }
}
